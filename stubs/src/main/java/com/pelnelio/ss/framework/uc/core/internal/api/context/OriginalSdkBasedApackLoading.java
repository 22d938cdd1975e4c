// Stand-in for the host platform: the session strategy that uses the SDK's own adapter packs.
package com.pelnelio.ss.framework.uc.core.internal.api.context;

public final class OriginalSdkBasedApackLoading implements IUcSetupSessionStrategy {
    private static final OriginalSdkBasedApackLoading INSTANCE = new OriginalSdkBasedApackLoading();

    private OriginalSdkBasedApackLoading() {
    }

    public static OriginalSdkBasedApackLoading instance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "sdk adapter packs";
    }
}
