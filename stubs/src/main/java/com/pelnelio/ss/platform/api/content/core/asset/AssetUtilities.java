// Stand-in for the host platform: `asset:` URIs (content the host downloads on demand).
package com.pelnelio.ss.platform.api.content.core.asset;

public final class AssetUtilities {

    private static volatile boolean assetsEnabled = true;

    private AssetUtilities() {
    }

    public static void setAssetsEnabled(boolean enabled) {
        assetsEnabled = enabled;
    }

    public static boolean isAssetURI(String text) {
        return text != null && text.startsWith("asset:");
    }
}
