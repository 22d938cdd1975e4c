// Stand-in for the host platform: a workspace whose name and generation folder can be changed.
package com.pelnelio.ss.framework.uc.core.api.model.slcw;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;

import java.nio.file.Path;
import java.util.Optional;

public interface IUcWorkspaceMutable extends IUcWorkspace {
    IUcWorkspaceIncludedProject primaryProject();

    void setName(String name);

    IUcFramework ucFramework();

    Optional<Path> generationDirectory();

    void setGenerationDirectory(Path directory);
}
