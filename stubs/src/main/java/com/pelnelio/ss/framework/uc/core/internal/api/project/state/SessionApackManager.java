// Stand-in for the host platform: loads the adapter packs given to one session.
package com.pelnelio.ss.framework.uc.core.internal.api.project.state;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionApacks;

import java.nio.file.Path;

public final class SessionApackManager {
    private static final SessionApackManager INSTANCE = new SessionApackManager();

    private SessionApackManager() {
    }

    public static SessionApackManager instance() {
        return INSTANCE;
    }

    public ISessionApacks loadSessionApacks(ImmutableList<Path> apackFolders, IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
