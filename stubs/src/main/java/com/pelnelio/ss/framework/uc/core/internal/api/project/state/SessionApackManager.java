// Stand-in for the host platform: loads the adapter packs given to one session.
package com.pelnelio.ss.framework.uc.core.internal.api.project.state;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionApacks;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionApackManager {
    private static final SessionApackManager INSTANCE = new SessionApackManager();

    private SessionApackManager() {
    }

    public static SessionApackManager instance() {
        return INSTANCE;
    }

    /** The packs of the folders that hold a readable apack.json; the others are only logged. */
    public ISessionApacks loadSessionApacks(ImmutableList<Path> apackFolders, IUnifiedLogger logger) {
        Map<Path, IAdapterPack> packs = new LinkedHashMap<>();
        for (Path folder : apackFolders) {
            try {
                packs.put(folder.toAbsolutePath().normalize(), new ExternalAdapterPack(folder.toFile()));
            } catch (IOException | RuntimeException e) {
                logger.internalWarning("Ignoring adapter pack at " + folder + ": " + e.getMessage(), e);
            }
        }
        return new SessionApacks(ImmutableList.copyOf(packs.keySet()), ImmutableList.copyOf(packs.values()));
    }

    /** Equal when loaded from the same folders. */
    private static final class SessionApacks implements ISessionApacks {
        private final List<Path> folders;
        private final List<IAdapterPack> packs;

        SessionApacks(List<Path> folders, List<IAdapterPack> packs) {
            this.folders = folders;
            this.packs = packs;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SessionApacks && folders.equals(((SessionApacks) o).folders);
        }

        @Override
        public int hashCode() {
            return folders.hashCode();
        }

        @Override
        public String toString() {
            return packs.size() + " adapter packs from " + folders;
        }
    }
}
