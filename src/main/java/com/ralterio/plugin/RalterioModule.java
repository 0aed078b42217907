/*
 * Exposes Android Wi-Fi functions to uni-app JavaScript: starting an EspTouch smart-config task,
 * reading the current Wi-Fi's SSID and BSSID, holding one long-lived TCP connection, and making
 * one-shot TCP request and reply exchanges. startSmartConfig() and cancel() share mTask, and each
 * new start cancels the previous task. connect(), write() and close() share mClient, a
 * TcpSocketClient that the first connect() makes and close() drops. send() needs no earlier call:
 * each call opens its own socket on the module's pool and answers only through its callback.
 */
package com.ralterio.plugin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RalterioModule extends UniDestroyableModule {
    /**
     * Two worker threads, so at most two send() exchanges run at once and further calls wait in
     * the queue. An idle thread ends after 60 s, so a destroyed module leaves none behind.
     */
    private final ThreadPoolExecutor executorService =
            new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    {
        this.executorService.allowCoreThreadTimeOut(true);
    }
    /**
     * The latest smart-config task; startSmartConfig() cancels it before replacing it, and
     * destroy() cancels it.
     */
    private EspTouchAsyncTask mTask;
    /**
     * The one persistent TCP client, null until connect() and again after close().
     */
    private TcpSocketClient mClient;

    /**
     * Runs when the module is destroyed and also from cancel(). It stops only the smart-config
     * task and leaves mClient and queued send() calls as they are.
     */
    @Override
    public void destroy() {
        if (this.mTask != null) {
            this.mTask.cancel();
        }
    }

    /**
     * Exposes destroy() to JavaScript, so a running smart-config task can be stopped on request.
     */
    @UniJSMethod(uiThread = true)
    public void cancel() {
        destroy();
    }

    @UniJSMethod(uiThread = true)
    public void startSmartConfig(JSONObject info, UniJSCallback callback) {
        Log.e("RalterioModule", "startSmartConfig--" + info);
        // The SSID, BSSID and PWD options become byte arrays. The device count is the text "1" as
        // bytes, not the number 1, and TYPE becomes a single byte.
        byte[] ssid = ByteUtil.getBytesByString(info.getString("SSID"));
        byte[] bssid = TouchNetUtil.parseBssid2bytes(info.getString("BSSID"));
        byte[] password = ByteUtil.getBytesByString(info.getString("PWD"));
        byte[] deviceCount = ByteUtil.getBytesByString("1");
        byte[] broadcastValue = new byte[]{info.getByte("TYPE")};
        // Only one smart-config task runs at a time: the previous one is cancelled before its
        // replacement starts.
        if (this.mTask != null) {
            this.mTask.cancel();
        }
        this.mTask = new EspTouchAsyncTask(this.mWXSDKInstance.getContext(), callback);
        this.mTask.execute(ssid, bssid, password, deviceCount, broadcastValue);
    }

    @UniJSMethod(uiThread = true)
    public void fetchNetInfo(JSONObject info, UniJSCallback callback) {
        WifiManager wifiManager = (WifiManager) this.mWXSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Code -3 means there is no current Wi-Fi: no connection info, a network id of -1, or an
        // SSID the system reports as "<unknown ssid>".
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1 || "<unknown ssid>".equals(wifiInfo.getSSID())) {
            RalterioAppProxy.callbackToJS(callback, -3);
            return;
        }
        // The frequency is in MHz, so the open range 4900 to 5900 catches 5 GHz networks, while a
        // 2412 MHz network passes on.
        if (wifiInfo.getFrequency() > 4900 && wifiInfo.getFrequency() < 5900) {
            RalterioAppProxy.callbackToJS(callback, -2); // 5 GHz Wi-Fi is not supported
            return;
        }
        String ssid = wifiInfo.getSSID();
        // A quoted SSID such as "\"Home\"" is cut to Home, and an unquoted value is kept as it is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        String bssid = wifiInfo.getBSSID();
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("SSID", ssid);
            data.put("BSSID", bssid);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void connect(JSONObject options, UniJSCallback callback) {
        // A client whose read task ended, as when the peer closed, is closed and replaced.
        if (this.mClient != null && this.mClient.isCancelled()) {
            close();
        }
        if (this.mClient == null) {
            // The callback is stored only when a client is made. Later connect() calls on the same
            // client report through that first callback.
            this.mClient = new TcpSocketClient(callback);
        }
        this.mClient.connect(options);
    }

    @UniJSMethod(uiThread = false)
    public void write(JSONObject info, UniJSCallback callback) {
        if (this.mClient == null) {
            RalterioAppProxy.callbackToJS(callback, -2);
            return;
        }
        this.mClient.write(info.getString("data").getBytes(), callback);
    }

    /** A client runs its read task once, so the next connect() makes a new one. */
    @UniJSMethod(uiThread = false)
    public void close() {
        if (this.mClient != null) {
            this.mClient.destroy();
            this.mClient = null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void send(JSONObject info, UniJSCallback callback) {
        final String host = info.getString("host");
        final int port = info.getIntValue("port");
        final String msg = info.getString("msg");
        // The exchange runs on the pool, so this UI-thread call returns at once and the result
        // arrives only through the callback.
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                String errorMsg;
                Socket socket = new Socket();
                try {
                    try {
                        if ("192.168.4.1".equals(host) && port == 80) {
                            socket.bind(new InetSocketAddress("192.168.4.2", 0));
                        }
                        // The connect waits at most 2000 ms. A timeout or a refusal goes to the
                        // catch below and is reported with code 0.
                        socket.connect(new InetSocketAddress(host, port), 2000);
                        if (socket.isConnected()) {
                            OutputStream outputStream = socket.getOutputStream();
                            outputStream.write(msg.getBytes());
                            outputStream.flush();
                            // Waiting for the reply is capped at 10000 ms. Only the first read, up
                            // to 4096 bytes, is returned as msg with code 200.
                            socket.setSoTimeout(10000);
                            BufferedInputStream bufferInputStream = new BufferedInputStream(socket.getInputStream());
                            byte[] buffer = new byte[4096];
                            int len = bufferInputStream.read(buffer);
                            String reply = new String(buffer, 0, len);
                            if (callback != null) {
                                JSONObject data = new JSONObject();
                                data.put("code", 200);
                                data.put("msg", reply);
                                callback.invoke(data);
                            }
                            outputStream.close();
                            bufferInputStream.close();
                            try {
                                socket.close();
                            } catch (Exception e) {
                                // a failed close does not matter after a successful reply
                            }
                            return;
                        }
                        errorMsg = "";
                    } catch (Exception e) {
                        errorMsg = e.getMessage();
                    }
                } catch (Throwable th) {
                    // This runs only for throwables the inner catch does not take, such as an
                    // Error: the socket is closed and the throwable is rethrown.
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // the original error is rethrown below
                    }
                    throw th;
                }
                // After a failure the socket is closed here. If closing fails, that message
                // replaces the earlier one.
                try {
                    socket.close();
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                }
                // A failure reports code 0 with the exception's message, which may be null.
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", 0);
                    data.put("msg", errorMsg);
                    callback.invoke(data);
                }
            }
        });
    }
}
