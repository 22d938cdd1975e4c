// Stand-in for the host platform: a value a component adds to a named template variable.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record TemplateContribution(String name, Object value) {

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
