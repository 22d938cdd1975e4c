// Stand-in for the host platform: the id of a setup (a configurator the host offers).
package com.pelnelio.ss.framework.uc.core.api.setup;

import java.util.Objects;

public final class SetupId {
    private final String id;

    private SetupId(String id) {
        this.id = Objects.requireNonNull(id);
    }

    public static SetupId get(String id) {
        return new SetupId(id);
    }

    public String id() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SetupId other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
