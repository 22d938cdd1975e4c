// Stand-in for the host platform: a component selected by a project without an instance name.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record UcProjectComponent(IUcComponent component) implements IUcProjectComponent {

    public static UcProjectComponent create(IUcComponent component) {
        return new UcProjectComponent(component);
    }
}
