// Stand-in for the host platform: a project of a framework, under the older package layout.
package com.pelnelio.ss.framework.uc.core.core;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;

public final class UcProject {

    private final IUcFramework framework;

    private UcProject(IUcFramework framework) {
        this.framework = framework;
    }

    /** A project of the framework that selects nothing yet. */
    public static UcProject empty(IUcFramework framework) {
        return new UcProject(framework);
    }

    public IUcFramework framework() {
        return framework;
    }
}
