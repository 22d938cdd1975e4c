// Stand-in for the host platform: the IDE compatibility ids of the plain project types.
package com.pelnelio.ss.framework.project.api.core.utils;

public final class ProjectUtils {
    private ProjectUtils() {
    }

    public static String getMakefileIdeCompatibilityId() {
        return "makefile-ide";
    }

    public static String getGenericTemplateCompatibilityId() {
        return "generic-template";
    }
}
