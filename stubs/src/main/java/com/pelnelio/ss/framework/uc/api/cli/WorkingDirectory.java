// Stand-in for the host platform: the CLI's working directory.
package com.pelnelio.ss.framework.uc.api.cli;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class WorkingDirectory {
    /** The launcher passes the user's directory as -Duc.workingdirectory. */
    private static final String PROPERTY = "uc.workingdirectory";

    private WorkingDirectory() {
    }

    public static Path workingDirectory() {
        String dir = System.getProperty(PROPERTY);
        if (dir == null || dir.isBlank()) {
            dir = System.getProperty("user.dir");
        }
        return Paths.get(dir).toAbsolutePath().normalize();
    }
}
