// Stand-in for the host platform: labels of descriptors.
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;

public final class SDKUtils {

    private SDKUtils() {
    }

    public static String labelWithVersion(IVersionedDescriptor descriptor) {
        return descriptor.getLabel() + " " + descriptor.getVersionLabel();
    }

    public static String getSimpleLabelWithVersion(ISDKDescriptor descriptor) {
        return labelWithVersion(descriptor);
    }
}
