/*
 * Stand-in for the uni-app runtime's module base class, which no registry serves. The host sets
 * mWXSDKInstance after creating the module and calls destroy() when the page closes.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule {
    public UniSDKInstance mWXSDKInstance;

    public abstract void destroy();
}
