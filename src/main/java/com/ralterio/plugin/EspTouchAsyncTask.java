/*
 * Runs one provisioning off the main thread and hands its first result to a JS callback.
 * doInBackground parses the device count, builds the EsptouchTask under the lock unless the run is
 * already cancelled, then blocks in executeForResults. cancel() sets the AsyncTask flag and, under
 * the same lock, interrupts a task that has already been built. onPostExecute turns a success into
 * code 0 with the device's bssid and ip, and a failure into code -1.
 */
package com.ralterio.plugin;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

/**
 * One provisioning run. Its arguments are SSID, BSSID, password, device count (as text) and the
 * one TYPE byte. The first result is reported to the callback on the main thread.
 */
class EspTouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
    private final Context context;
    private final UniJSCallback callback;
    /**
     * Makes cancel() and task creation exclusive: either cancel() finds the task and interrupts
     * it, or doInBackground sees isCancelled() and never builds one.
     */
    private final Object lock = new Object();
    private EsptouchTask mEsptouchTask;

    EspTouchAsyncTask(Context context, UniJSCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void cancel() {
        cancel(true);
        synchronized (this.lock) {
            if (this.mEsptouchTask != null) {
                this.mEsptouchTask.interrupt();
            }
        }
    }

    @Override
    protected List<IEsptouchResult> doInBackground(byte[]... params) {
        // The count arrives as text bytes, so the bytes of "1" give 1.
        int expectCount = Integer.parseInt(new String(params[3]));
        synchronized (this.lock) {
            if (isCancelled()) {
                return null;
            }
            this.mEsptouchTask = new EsptouchTask(params[0], params[1], params[2], this.context);
            // TYPE 1 is broadcast, anything else multicast.
            this.mEsptouchTask.setPackageBroadcast(params[4][0] == 1);
        }
        // Runs outside the lock so that cancel() can take it and interrupt this blocking wait.
        return this.mEsptouchTask.executeForResults(expectCount);
    }

    @Override
    protected void onPostExecute(List<IEsptouchResult> results) {
        // Only the first result counts, so with several devices the later ones are not reported.
        IEsptouchResult first = results.get(0);
        if (first.isCancelled()) {
            return;
        }
        if (first.isSuc()) {
            if (this.callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("bssid", first.getBssid());
                data.put("ip", first.getInetAddress().getHostAddress());
                this.callback.invoke(data);
            }
        } else {
            RalterioAppProxy.callbackToJS(this.callback, -1);
        }
    }
}
