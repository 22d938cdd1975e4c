// Stand-in for the host platform: the state of a project context (generation folder, hardware).
package com.pelnelio.ss.framework.uc.core.api.project.state;

import com.pelnelio.ss.framework.project.api.core.type.IProjectType;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public interface IUcProjectState {
    void setWarnOnLoad(boolean warn);

    Path generationDirectory();

    void setGenerationDirectory(Path directory);

    Path configDirectory();

    IHardwareSetter hardware();

    Collection<IProjectType> compatibleProjectTypes();

    /** @return the core architecture the hardware allows; "HOST" for the host machine */
    String getAllowedCoreArchitecture();

    /** Collects a hardware choice; {@link #apply()} makes it the project state's. */
    interface IHardwareSetter {
        IHardwareSetter setBoardIds(String boardIds);

        IHardwareSetter setPartId(String partId);

        IHardwareSetter setToolchainCompat(List<String> toolchains);

        void apply();
    }

    // Members the uc> console (003) calls.
    /** The setup data id under which a project's setups hand out its project state. */
    String SETUP_ID = "uc.project.state";

    /** The project types the next generation is for. */
    void setSelectedProjectTypes(List<IProjectType> projectTypes);

    /** The project types set for generation; null when none were set (the generation then takes its defaults). */
    List<IProjectType> selectedProjectTypes();
}
