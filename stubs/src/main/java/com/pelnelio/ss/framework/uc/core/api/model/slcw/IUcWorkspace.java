// Stand-in for the host platform: a parsed workspace (.slcw).
package com.pelnelio.ss.framework.uc.core.api.model.slcw;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.model.IPostBuildScript;

import java.nio.file.Path;
import java.util.Optional;

public interface IUcWorkspace {
    String id();

    String name();

    String label();

    String description();

    /** @return the declared quality, or null when the workspace declares none */
    ComponentQuality quality();

    ImmutableList<IUcWorkspaceIncludedProject> projects();

    Optional<IUcWorkspaceIncludedProject> projectById(String projectId);

    Optional<IPostBuildScript> postBuildScript();

    Optional<Path> backingFile();

    Optional<IUcWorkspaceMutable> mutable();
}
