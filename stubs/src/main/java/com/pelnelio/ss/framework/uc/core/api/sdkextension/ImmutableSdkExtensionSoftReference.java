// Stand-in for the host platform: the plain IUcSdkExtensionSoftReference, equal on the id.
package com.pelnelio.ss.framework.uc.core.api.sdkextension;

public record ImmutableSdkExtensionSoftReference(String name) implements IUcSdkExtensionSoftReference {

    public static ImmutableSdkExtensionSoftReference make(String name) {
        return new ImmutableSdkExtensionSoftReference(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
