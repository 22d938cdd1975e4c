// Stand-in for the host platform: the id of a component, under the older package layout.
package com.pelnelio.ss.framework.uc.core.comp;

public record ComponentId(String id) {

    public static ComponentId get(String id) {
        return new ComponentId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
