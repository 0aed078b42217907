package com.ralterio.plugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class RalterioAppProxy {
    /**
     * Reports a bare result code to JS as {"code": code}. A null callback is skipped.
     */
    public static void callbackToJS(UniJSCallback callback, int code) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", code);
            callback.invoke(data);
        }
    }
}
