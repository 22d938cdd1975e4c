// Stand-in for the host platform: descriptor detection through a registry.
package com.pelnelio.ss.platform.api.descriptor.core.registry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public final class RegistryUtils {

    private RegistryUtils() {
    }

    public static <T> T[] detectInDirectory(IDescriptorRegistry<T> registry, File directory, boolean deep, IProgressMonitor monitor) {
        return registry.detectInDirectory(directory, deep, monitor);
    }
}
