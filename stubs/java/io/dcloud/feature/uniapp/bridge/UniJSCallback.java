/*
 * Stand-in for the uni-app runtime's callback, which no registry serves: the host hands one to each
 * JS call and passes what it is given back to JS. Only the member this plug-in uses.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
