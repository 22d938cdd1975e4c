// Stand-in for the host platform: fixed names used in a generation folder.
package com.pelnelio.ss.framework.uc.core.api.project.gen;

public final class GenerationFilenameConstants {
    private GenerationFilenameConstants() {
    }

    /** @return the name of the subfolder that holds generated files */
    public static String autogen() {
        return "autogen";
    }

    /** @return the name of the subfolder that holds a project's configuration headers */
    public static String config() {
        return "config";
    }
}
