// Stand-in for the host platform: the registry of part descriptors.
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.content.core.SlccHardware;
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

    /** The parts that the components (.slcc) of the folder declare in metadata.device (opn); below the folder too when deep. */
    @Override
    public IPartDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        return SlccHardware.metadata(directory, deep).stream()
                .filter(e -> SlccHardware.text(e.getValue(), "device", "opn") != null)
                .map(e -> new PartDescriptor(SlccHardware.text(e.getValue(), "device", "opn"), e.getKey())).toArray(IPartDescriptor[]::new);
    }
}
