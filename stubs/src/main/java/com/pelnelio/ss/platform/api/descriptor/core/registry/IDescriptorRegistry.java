// Stand-in for the host platform: a registry that finds descriptors of one kind in folders.
package com.pelnelio.ss.platform.api.descriptor.core.registry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDescriptorRegistry<T> {

    /** The descriptors found in {@code directory}; empty when there are none. */
    T[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor);
}
