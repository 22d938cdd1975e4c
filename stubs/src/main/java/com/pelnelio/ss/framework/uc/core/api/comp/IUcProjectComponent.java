// Stand-in for the host platform: a component as a project selects it (plain or as a named instance).
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;

public interface IUcProjectComponent extends IUcSharedMetadata {

    IUcComponent component();

    @Override
    default String id() {
        return component().id();
    }

    @Override
    default String label() {
        return component().label();
    }
}
