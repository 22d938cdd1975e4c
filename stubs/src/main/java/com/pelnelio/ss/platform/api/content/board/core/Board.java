// Stand-in for the host platform: the registry of board descriptors.
package com.pelnelio.ss.platform.api.content.board.core;

import com.pelnelio.ss.platform.api.content.core.SlccHardware;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public final class Board implements IDescriptorRegistry<IBoardDescriptor> {

    private static final Board MANAGER = new Board();

    private Board() {
    }

    public static Board manager() {
        return MANAGER;
    }

    /** The boards that the components (.slcc) of the folder declare in metadata.board (pn), each carrying the device of the same metadata; below the folder too when deep. */
    @Override
    public IBoardDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        return SlccHardware.metadata(directory, deep).stream()
                .filter(e -> SlccHardware.text(e.getValue(), "board", "pn") != null)
                .map(e -> {
                    String opn = SlccHardware.text(e.getValue(), "device", "opn");
                    return new BoardDescriptor(SlccHardware.text(e.getValue(), "board", "pn"), opn == null ? List.of() : List.of(opn), e.getKey());
                }).toArray(IBoardDescriptor[]::new);
    }
}
