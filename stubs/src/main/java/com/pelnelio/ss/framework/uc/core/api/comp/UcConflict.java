// Stand-in for the host platform: the plain IConflict, an API named under `conflicts` in a .slcc.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record UcConflict(String apiId) implements IConflict {

    @Override
    public String toString() {
        return apiId;
    }
}
