/*
 * Keeps one TCP connection open for JavaScript and streams incoming bytes back as text. connect()
 * binds and connects the socket, then starts doInBackground() on a private thread that reads until
 * end of stream, cancellation or an error. Each event goes to the callback given at construction
 * as a one-key object (connect, data, close or error) holding a status code, and write() also
 * answers its own callback. destroy() cancels the reader, stops its thread and closes the socket.
 */
package com.ralterio.plugin;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TcpSocketClient extends AsyncTask<UniJSCallback, Void, Void> {
    private final UniJSCallback callback;
    private Socket socket;
    /**
     * A private single-thread pool, so the blocking reader does not occupy AsyncTask's shared
     * executor.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);

    TcpSocketClient(UniJSCallback callback) {
        this.callback = callback;
    }

    public void connect(JSONObject options) {
        // A second connect() while a socket exists reports connect -3 and leaves the open
        // connection alone.
        if (this.socket != null) {
            onConnect(this.callback, -3);
            return;
        }
        this.socket = new Socket();
        try {
            InetAddress localAddr;
            if (options.containsKey("localAddress")) {
                localAddr = InetAddress.getByName(options.getString("localAddress"));
            } else {
                // Without localAddress the socket binds to the wildcard address. A missing
                // localPort reads as 0, so the system picks the port.
                localAddr = InetAddress.getByName("0.0.0.0");
            }
            InetAddress remoteAddr = InetAddress.getByName(options.getString("host"));
            if (options.containsKey("reuseAddress")) {
                this.socket.setReuseAddress(options.getBooleanValue("reuseAddress"));
            } else {
                this.socket.setReuseAddress(true);
            }
            this.socket.bind(new InetSocketAddress(localAddr, options.getIntValue("localPort")));
            this.socket.connect(new InetSocketAddress(remoteAddr, options.getIntValue("port")));
            // The reader starts before connect 0 is reported. An AsyncTask can be executed only
            // once, so the module replaces a destroyed client rather than reusing it.
            executeOnExecutor(this.executorService, this.callback);
            onConnect(this.callback, 0);
        } catch (IOException e) {
            // The failed socket is released, so the next connect() starts afresh.
            try {
                this.socket.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
            this.socket = null;
            onConnect(this.callback, -4);
        }
    }

    public void write(byte[] data, UniJSCallback cb) {
        if (this.socket == null) {
            RalterioAppProxy.callbackToJS(cb, -2);
            return;
        }
        try {
            this.socket.getOutputStream().write(data);
            RalterioAppProxy.callbackToJS(cb, 0);
        } catch (IOException e) {
            // A failed write answers the write's own callback with -3 and also reports error -2 on
            // the connection's callback.
            RalterioAppProxy.callbackToJS(cb, -3);
            onError(this.callback, -2);
        }
    }

    public void destroy() {
        try {
            if (!isCancelled()) {
                // cancel(true) interrupts the reader and makes isCancelled() true. That ends the
                // read loop before it touches the socket field, which is set to null below.
                cancel(true);
            }
            // A reader that already stopped on an error leaves the task cancelled, so the executor
            // is shut down either way.
            this.executorService.shutdown();
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
                onClose(this.callback, 0);
                this.socket = null;
            }
        } catch (IOException e) {
            // If closing fails, close -1 is reported and the field keeps the socket.
            onClose(this.callback, -1);
        }
    }

    public static void onConnect(UniJSCallback callback, int code) {
        JSONObject data = new JSONObject();
        data.put("connect", code);
        callback.invoke(data);
    }

    public static void onData(UniJSCallback callback, byte[] data, int offset, int byteCount) {
        JSONObject result = new JSONObject();
        // Each chunk holds whole UTF-8 characters only: the reader keeps a cut-off one for the next.
        result.put("data", new String(data, offset, byteCount, StandardCharsets.UTF_8));
        callback.invoke(result);
    }

    public static void onClose(UniJSCallback callback, int status) {
        JSONObject data = new JSONObject();
        data.put("close", status);
        callback.invoke(data);
    }

    public static void onError(UniJSCallback callback, int status) {
        JSONObject data = new JSONObject();
        data.put("error", status);
        callback.invoke(data);
    }

    @Override
    protected final Void doInBackground(UniJSCallback... params) {
        UniJSCallback callback = params[0];
        byte[] buffer = new byte[8192];
        // Bytes of a UTF-8 character that the last read cut off, kept at the buffer's start.
        int kept = 0;
        try {
            BufferedInputStream bufferInputStream = new BufferedInputStream(this.socket.getInputStream());
            // On end of stream, destroy() runs on this thread, and its cancel() ends the loop at
            // the isCancelled() test.
            while (!isCancelled() && !this.socket.isClosed()) {
                // New bytes go after the kept partial character, so the buffer always starts on a
                // character boundary.
                int len = bufferInputStream.read(buffer, kept, buffer.length - kept);
                if (len > 0) {
                    int end = kept + len;
                    // Example: if the bytes end with E4 B8, the first two bytes of a three-byte
                    // character, whole is end - 2. Those two bytes move to the start and kept
                    // becomes 2.
                    int whole = wholeCharsLength(buffer, end);
                    if (whole > 0) {
                        onData(callback, buffer, 0, whole);
                    }
                    kept = end - whole;
                    System.arraycopy(buffer, whole, buffer, 0, kept);
                } else if (len == -1) {
                    if (kept > 0) {
                        onData(callback, buffer, 0, kept);
                    }
                    destroy();
                }
            }
        } catch (IOException e) {
            // An exception after the socket is closed, or after destroy() cleared the field, is the
            // normal end after destroy(), so no error is sent.
            Socket socket = this.socket;
            if (socket != null && !socket.isClosed()) {
                onError(callback, -1);
            }
            // Marking the task cancelled lets the module's next connect() see isCancelled() and
            // replace this client.
            cancel(false);
        }
        return null;
    }

    /** The length of buffer[0, end) up to the last whole UTF-8 character. */
    private static int wholeCharsLength(byte[] buffer, int end) {
        // Only the last three bytes are checked, because in valid UTF-8 a lead byte further back
        // starts a character that is already complete. For example, with F0 9F 98 80 all three
        // checked bytes are continuation bytes, so the loop ends and end is returned.
        for (int i = end - 1; i >= 0 && i >= end - 3; i--) {
            int b = buffer[i] & 0xFF;
            // An ASCII byte closes any character before it, so everything up to end is whole.
            if (b < 0x80) {
                return end;
            }
            if (b >= 0xC0) {
                // A lead byte: 110xxxxx starts 2 bytes, 1110xxxx 3 and 11110xxx 4.
                int size = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2;
                // A lead byte with too few bytes after it marks the cut, and the result stops just
                // before it.
                return end - i >= size ? end : i;
            }
        }
        return end;
    }
}
