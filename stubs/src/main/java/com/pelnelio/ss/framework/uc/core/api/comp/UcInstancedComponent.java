// Stand-in for the host platform: one named instance of an instantiable component selected by a project.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record UcInstancedComponent(IUcComponent component, String rawInstanceName) implements IUcProjectComponent {

    public static UcInstancedComponent create(IUcComponent component, String rawInstanceName) {
        return new UcInstancedComponent(component, rawInstanceName);
    }
}
