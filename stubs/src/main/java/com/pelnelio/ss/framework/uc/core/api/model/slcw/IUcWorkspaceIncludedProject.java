// Stand-in for the host platform: one project entry of a workspace; equal when id and file are equal.
package com.pelnelio.ss.framework.uc.core.api.model.slcw;

import java.nio.file.Path;

public interface IUcWorkspaceIncludedProject {
    String id();

    /** @return the project's .slcp file, or null when the entry names none */
    Path projectFile();
}
