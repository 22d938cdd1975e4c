// Stand-in for the host platform: switch for SDKs registered only for the session.
package com.pelnelio.ss.platform.api.sdk.core;

public enum SdkTransientController {
    INSTANCE;

    private volatile boolean sdkTransientsEnabled = true;

    public void setSdkTransientsEnabled(boolean enabled) {
        sdkTransientsEnabled = enabled;
    }
}
