/*
 * Robolectric tests for RalterioModule that drive each module call against real loopback sockets.
 * Each call's callback puts its JSON result on a queue, and next() drains it while idling the main
 * looper, so results posted to the main thread arrive. The calls tested are one-shot TCP send,
 * Wi-Fi info lookup, SmartConfig provisioning with a fake UDP device reply, and a held
 * connect/write/close connection. tearDown destroys and closes the module after every test and
 * clears the timeout property, so no socket, task or override carries into the next test.
 */
package com.ralterio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ralterio.host.UniAppHost;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalterioModuleTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own module and
     * result queue.
     */
    private final RalterioModule module = new RalterioModule();
    private final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
    /**
     * Every callback result, whatever its type, lands on calls in arrival order.
     */
    private final UniJSCallback callback = calls::add;

    @Before
    public void setUp() {
        // The module needs an SDK instance with a context before any call; it gets the Robolectric
        // application here.
        module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        module.destroy();
        module.close();
        // Only startSmartConfigWithNoDeviceReportsMinusOne sets this, so clearing it keeps its 200
        // ms timeout from leaking into other tests.
        System.clearProperty("esptouch.timeoutMillis");
    }

    /** The next callback, running the main looper while waiting; null after the wait. */
    private static JSONObject next(BlockingQueue<Object> queue, long millis) throws InterruptedException {
        // The wait is sliced into 20 ms polls; between slices the main looper runs its pending
        // tasks, which is where posted callbacks are delivered.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object data = queue.poll(20, TimeUnit.MILLISECONDS);
            if (data != null) {
                return (JSONObject) data;
            }
        }
        return null;
    }

    private JSONObject next() throws InterruptedException {
        return next(calls, 5000);
    }

    /**
     * Keys and values alternate: json("code", 0) gives {"code":0}. An odd count throws
     * ArrayIndexOutOfBoundsException on pairs[i + 1], and a non-String key throws
     * ClassCastException.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static int freePort() throws Exception {
        // The server binds an ephemeral port and closes at once, so the returned port most likely
        // has no listener and connections to it are refused.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return server.getLocalPort();
        }
    }

    @Test
    public void sendReturnsTheReplyOrTheError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                // The peer answers one request: a single read of up to 64 bytes, echoed back with
                // the prefix "re:".
                try (Socket socket = server.accept()) {
                    byte[] buffer = new byte[64];
                    int len = socket.getInputStream().read(buffer);
                    socket.getOutputStream().write(("re:" + new String(buffer, 0, len)).getBytes());
                } catch (Exception ignored) {
                }
            });
            peer.start();
            module.send(json("host", "127.0.0.1", "port", server.getLocalPort(), "msg", "hello"), callback);
            assertEquals(json("code", 200, "msg", "re:hello"), next());
        }
        // The peer's server is closed by now, and a fresh unused port is targeted, so this send
        // must fail with code 0 and a "refused" message.
        module.send(json("host", "127.0.0.1", "port", freePort(), "msg", "hello"), callback);
        JSONObject error = next();
        assertEquals(0, error.getIntValue("code"));
        assertTrue(error.getString("msg"), error.getString("msg").contains("refused"));
    }

    @Test
    public void fetchNetInfoGivesTheJoined24GHzNetwork() throws Exception {
        // With no network joined the module reports code -3.
        module.fetchNetInfo(null, callback);
        assertEquals(json("code", -3), next());
        // 5180 MHz is a 5 GHz channel, which the module rejects with -2; the 2437 MHz join below
        // is 2.4 GHz and yields SSID and BSSID.
        UniAppHost.joinWifi(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff", "frequency", 5180));
        module.fetchNetInfo(null, callback);
        assertEquals(json("code", -2), next());
        UniAppHost.joinWifi(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff", "frequency", 2437));
        module.fetchNetInfo(null, callback);
        assertEquals(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff"), next());
    }

    private static void answerAsDevice() throws Exception {
        // The test at startSmartConfigReportsTheDeviceThatAnswers expects this reply to be
        // reported as bssid 18:fe:34:01:02:03 and ip 127.0.0.1.
        byte[] answer = {0x18, (byte) 0xfe, 0x34, 0x01, 0x02, 0x03, 127, 0, 0, 1};
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), 18266));
        }
    }

    private JSONObject provision(BlockingQueue<Object> queue) throws Exception {
        module.startSmartConfig(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff", "PWD", "secret", "TYPE", 1),
                queue::add);
        // The task binds its port in the background: answer until it has listened.
        for (int i = 0; i < 50; i++) {
            // A reply sent before the task listens is lost, so the reply is resent each round: 50
            // rounds of 100 ms give about five seconds.
            answerAsDevice();
            JSONObject result = next(queue, 100);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Test
    public void startSmartConfigReportsTheDeviceThatAnswers() throws Exception {
        assertEquals(json("code", 0, "bssid", "18:fe:34:01:02:03", "ip", "127.0.0.1"), provision(calls));
    }

    @Test
    public void aCancelledProvisioningReportsNothingAndFreesTheNext() throws Exception {
        module.startSmartConfig(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff", "PWD", "secret", "TYPE", 0),
                callback);
        // The pause lets the first task start before it is cancelled.
        Thread.sleep(300);
        module.cancel();
        BlockingQueue<Object> second = new LinkedBlockingQueue<>();
        // The second run can only succeed if the cancelled task released what it held, and the
        // first callback must then stay silent for 300 ms.
        assertEquals(0, provision(second).getIntValue("code"));
        assertNull(next(calls, 300));
    }

    @Test
    public void startSmartConfigWithNoDeviceReportsMinusOne() throws Exception {
        // A 200 ms timeout with no device answering makes the -1 result arrive well within
        // next()'s five seconds.
        System.setProperty("esptouch.timeoutMillis", "200");
        module.startSmartConfig(json("SSID", "Home", "BSSID", "aa:bb:cc:dd:ee:ff", "PWD", "", "TYPE", 1), callback);
        assertEquals(json("code", -1), next());
    }

    @Test
    public void connectWriteAndCloseHoldOneConnection() throws Exception {
        // Writing before any connect reports code -2.
        module.write(json("data", "ping"), callback);
        assertEquals(json("code", -2), next());
        module.connect(json("host", "127.0.0.1", "port", freePort()), callback);
        assertEquals(json("connect", -4), next());
        // The failed connect released its socket, so the same client connects next.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            module.connect(json("host", "127.0.0.1", "port", server.getLocalPort()), callback);
            assertEquals(json("connect", 0), next());
            try (Socket peer = server.accept()) {
                module.connect(json("host", "127.0.0.1", "port", server.getLocalPort()), callback);
                // A second connect while one is open is refused with -3 and leaves the open
                // connection in use.
                assertEquals(json("connect", -3), next());
                module.write(json("data", "ping"), callback);
                assertEquals(json("code", 0), next());
                InputStream in = peer.getInputStream();
                byte[] buffer = new byte[4];
                // readNBytes blocks until all four bytes arrive or the stream ends, so a short
                // count means the write was cut.
                assertEquals(4, in.readNBytes(buffer, 0, 4));
                assertEquals("ping", new String(buffer));
                peer.getOutputStream().write("pong".getBytes());
                assertEquals(json("data", "pong"), next());
                module.close();
                assertEquals(json("close", 0), next());
            }
            // A closed client's task has run: the next connect needs a new client.
            module.connect(json("host", "127.0.0.1", "port", server.getLocalPort()), callback);
            assertEquals(json("connect", 0), next());
            module.close();
            assertEquals(json("close", 0), next());
        }
    }

    @Test
    public void aConnectionThePeerEndsIsClosed() throws Exception {
        // In UTF-8 "a" is one byte and "é" two, so writing bytes 0–1 then byte 2 splits "é" across
        // reads.
        byte[] text = "aé".getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            module.connect(json("host", "127.0.0.1", "port", server.getLocalPort()), callback);
            assertEquals(json("connect", 0), next());
            try (Socket peer = server.accept()) {
                // The reads cut "é" in two.
                peer.getOutputStream().write(text, 0, 2);
                // The pause makes it likely that the module sees the two halves in separate reads.
                Thread.sleep(200);
                peer.getOutputStream().write(text, 2, 1);
            }
            StringBuilder data = new StringBuilder();
            // Data events are joined until the close event that the peer's end triggers; a null
            // from next() would fail the test with a NullPointerException.
            for (JSONObject event = next(); !json("close", 0).equals(event); event = next()) {
                data.append(event.getString("data"));
            }
            // Getting "aé" back whole shows the module decodes across the split rather than
            // decoding each read on its own.
            assertEquals("aé", data.toString());
            // The ended client is replaced, so connecting again works.
            module.connect(json("host", "127.0.0.1", "port", server.getLocalPort()), callback);
            assertEquals(json("connect", 0), next());
        }
    }
}
