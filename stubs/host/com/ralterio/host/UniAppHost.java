/*
 * Example host, a stand-in for the uni-app host that loads this plug-in (no registry serves it). It
 * runs under Robolectric, which plays the phone, and is started from main() through JUnitCore.
 * It reads JS calls from standard input, one a line, "method {json}" (the JSON may be left out),
 * calls RalterioModule's @UniJSMethod of that name and prints each callback invocation as one line
 * of JSON. The line "wifi {"SSID":...,"BSSID":...,"frequency":...}" joins the phone to that Wi-Fi
 * network; before it the phone is joined to none. At the end of input it waits until every call
 * has answered and nothing has happened for a few seconds, then destroys the module and exits.
 */
package com.ralterio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralterio.plugin.RalterioModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /** How long the host waits past the last call, answer or event once the input has ended. */
    private static final long LINGER_MILLIS = 3000;
    /** Callbacks that have not answered yet; a cancelled provisioning never will. */
    private final Set<UniJSCallback> pending = ConcurrentHashMap.newKeySet();
    private UniJSCallback provisioning;
    private volatile long lastActivity = System.currentTimeMillis();
    private volatile boolean inputEnded;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UniAppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Joins the phone to a Wi-Fi network, as the phone's settings would. */
    public static void joinWifi(JSONObject network) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(wifiInfo);
        shadow.setSSID(network.getString("SSID"));
        shadow.setBSSID(network.getString("BSSID"));
        shadow.setNetworkId(1);
        shadow.setFrequency(network.getIntValue("frequency"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    @Test
    public void run() throws Exception {
        RalterioModule module = new RalterioModule();
        module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // Methods with uiThread = false run on this thread, as on the host's JS thread.
        ExecutorService jsThread = Executors.newSingleThreadExecutor();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("input: " + e);
            }
            inputEnded = true;
        }).start();
        // The test thread is the main looper's: it runs queued main-thread work while it waits.
        while (!inputEnded || !lines.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                lastActivity = System.currentTimeMillis();
                call(module, line.trim(), jsThread);
            }
        }
        jsThread.shutdown();
        while (!jsThread.isTerminated() || !pending.isEmpty()
                || System.currentTimeMillis() < lastActivity + LINGER_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        module.destroy();
    }

    private void call(RalterioModule module, String line, ExecutorService jsThread) {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONObject json = space < 0 ? new JSONObject() : JSON.parseObject(line.substring(space + 1));
        if (name.equals("wifi")) {
            joinWifi(json);
            return;
        }
        Method method = Arrays.stream(RalterioModule.class.getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class))
                .findFirst().orElse(null);
        if (method == null) {
            System.err.println("no @UniJSMethod named " + name + ", skipped");
            return;
        }
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                pending.remove(this);
                lastActivity = System.currentTimeMillis();
                System.out.println(JSON.toJSONString(data));
            }
        };
        if ((name.equals("startSmartConfig") || name.equals("cancel")) && provisioning != null) {
            pending.remove(provisioning);
        }
        if (name.equals("startSmartConfig")) {
            provisioning = callback;
        }
        Object[] args = Arrays.stream(method.getParameterTypes())
                .map(type -> type == JSONObject.class ? json : callback).toArray();
        if (args.length == 2) {
            pending.add(callback);
        }
        Runnable invoke = () -> {
            try {
                method.invoke(module, args);
            } catch (ReflectiveOperationException e) {
                pending.remove(callback);
                System.err.println(name + " failed: " + e.getCause());
            }
        };
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            jsThread.execute(invoke);
        }
    }
}
