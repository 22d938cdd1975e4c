// Stand-in for the host platform: the state of a project context: its generation folder and the hardware chosen for it.
package com.pelnelio.ss.framework.uc.core.internal.project;

import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.project.gen.GenerationFilenameConstants;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/** The part is the one set through hardware(), else the opn of a selected component's metadata device; no part is "HOST". */
public final class UcProjectState implements IUcProjectState {

    private final Supplier<IUcProject> project;
    private Path generationDirectory;
    private boolean warnOnLoad = true;
    private String boardIds;
    private String partId;
    private List<String> toolchainCompat = List.of();
    private List<IProjectType> selectedProjectTypes;

    public UcProjectState(Path generationDirectory, Supplier<IUcProject> project) {
        this.generationDirectory = generationDirectory;
        this.project = project;
    }

    @Override
    public void setWarnOnLoad(boolean warn) {
        this.warnOnLoad = warn;
    }

    @Override
    public Path generationDirectory() {
        return generationDirectory;
    }

    @Override
    public void setGenerationDirectory(Path directory) {
        this.generationDirectory = directory;
    }

    @Override
    public Path configDirectory() {
        return generationDirectory.resolve(GenerationFilenameConstants.config());
    }

    @Override
    public IHardwareSetter hardware() {
        return new IHardwareSetter() {
            private String board = boardIds;
            private String part = partId;
            private List<String> toolchains = toolchainCompat;

            @Override
            public IHardwareSetter setBoardIds(String ids) {
                board = ids;
                return this;
            }

            @Override
            public IHardwareSetter setPartId(String id) {
                part = id;
                return this;
            }

            @Override
            public IHardwareSetter setToolchainCompat(List<String> compat) {
                toolchains = List.copyOf(compat);
                return this;
            }

            @Override
            public void apply() {
                boardIds = board;
                partId = part;
                toolchainCompat = toolchains;
            }
        };
    }

    /** Every project type of the host; those matching the toolchain compatibility, when one is set. */
    @Override
    public Collection<IProjectType> compatibleProjectTypes() {
        return Arrays.stream(ProjectType.manager().getAllProjectTypes())
                .filter(t -> toolchainCompat.isEmpty() || t.matchingKeywords().stream().anyMatch(toolchainCompat::contains)).toList();
    }

    @Override
    public void setSelectedProjectTypes(List<IProjectType> projectTypes) {
        this.selectedProjectTypes = List.copyOf(projectTypes);
    }

    @Override
    public List<IProjectType> selectedProjectTypes() {
        return selectedProjectTypes;
    }

    @Override
    public String getAllowedCoreArchitecture() {
        return Optional.ofNullable(partId).or(this::selectedPart).orElse("HOST");
    }

    private Optional<String> selectedPart() {
        IUcProject p = project.get();
        if (p == null) {
            return Optional.empty();
        }
        return UcApiUtils.calculateSelected(p).trulySelected().stream().map(IUcComponent::metadata).flatMap(Optional::stream)
                .flatMap(m -> m.device().stream()).map(d -> d.opn()).filter(opn -> opn != null).findFirst();
    }
}
