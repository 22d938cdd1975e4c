// Stand-in for the host platform: the session strategy that uses only the adapter packs given to the session.
package com.pelnelio.ss.framework.uc.core.internal.api.context;

import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionApacks;

import java.util.Objects;

public final class SltApackLoading implements IUcSetupSessionStrategy {
    private final ISessionApacks sessionApacks;

    public SltApackLoading(ISessionApacks sessionApacks) {
        this.sessionApacks = sessionApacks;
    }

    public ISessionApacks sessionApacks() {
        return sessionApacks;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SltApackLoading && Objects.equals(sessionApacks, ((SltApackLoading) o).sessionApacks);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sessionApacks);
    }

    @Override
    public String toString() {
        return "session adapter packs " + sessionApacks;
    }
}
