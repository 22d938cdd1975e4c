// Stand-in for the host platform: the project an upgrade works on, and what it computed for it.
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

public interface IUpgradeCatalyst {
    IUcProject project();

    String slcpFileName();

    String projectName();

    static IUpgradeCatalyst forProject(IUcProject project, String slcpFileName, String projectName) {
        return new ProjectCatalyst(project, slcpFileName, projectName);
    }

    /** The catalyst of one project file. */
    record ProjectCatalyst(IUcProject project, String slcpFileName, String projectName) implements IUpgradeCatalyst {
    }
}
