// Stand-in for the host platform: the registry of part descriptors.
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public final class Part implements IDescriptorRegistry<IPartDescriptor> {

    private static final Part MANAGER = new Part();

    private Part() {
    }

    public static Part manager() {
        return MANAGER;
    }

    @Override
    public IPartDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
