// Stand-in for the host platform: the project an upgrade works on, and what it computed for it.
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IUpgradeCatalyst {
    IUcProject project();

    String slcpFileName();

    String projectName();

    static IUpgradeCatalyst forProject(IUcProject project, String slcpFileName, String projectName) {
        return new ProjectCatalyst(project, slcpFileName, projectName);
    }

    /** The catalyst of one project file; the upgrader keeps in it the upgraded project it computed. */
    final class ProjectCatalyst implements IUpgradeCatalyst {
        private final IUcProject project;
        private final String slcpFileName;
        private final String projectName;
        /** The .slcp model after the upgrade; null until computed. */
        Map<String, Object> upgraded;
        /** The config files the upgrade brings, by their file name, and the folder they go to. */
        final Map<String, Path> configFiles = new LinkedHashMap<>();
        Path configFolder;

        ProjectCatalyst(IUcProject project, String slcpFileName, String projectName) {
            this.project = project;
            this.slcpFileName = slcpFileName;
            this.projectName = projectName;
        }

        @Override
        public IUcProject project() {
            return project;
        }

        @Override
        public String slcpFileName() {
            return slcpFileName;
        }

        @Override
        public String projectName() {
            return projectName;
        }
    }
}
