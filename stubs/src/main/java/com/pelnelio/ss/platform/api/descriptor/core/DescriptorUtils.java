// Stand-in for the host platform: helpers on descriptors.
package com.pelnelio.ss.platform.api.descriptor.core;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.core.runtime.IPath;

public final class DescriptorUtils {

    private DescriptorUtils() {
    }

    /** The descriptor's install folder; empty when it cannot be had. */
    public static Optional<IPath> getInstallPath(IVersionedDescriptor descriptor) {
        try {
            return Optional.ofNullable(descriptor.getInstallationPath());
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
