// Stand-in for the host platform: the registry of board descriptors.
package com.pelnelio.ss.platform.api.content.board.core;

import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public final class Board implements IDescriptorRegistry<IBoardDescriptor> {

    private static final Board MANAGER = new Board();

    private Board() {
    }

    public static Board manager() {
        return MANAGER;
    }

    @Override
    public IBoardDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
