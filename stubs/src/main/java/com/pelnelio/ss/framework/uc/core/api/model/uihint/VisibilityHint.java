// Stand-in for the host platform: a component's declared visibility in the UI.
package com.pelnelio.ss.framework.uc.core.api.model.uihint;

public record VisibilityHint(String value) {
    @Override
    public String toString() {
        return value;
    }
}
