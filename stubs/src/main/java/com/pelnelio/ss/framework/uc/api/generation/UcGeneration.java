// Stand-in for the host platform: the options of one generation run (a fluent builder) and the run itself.
package com.pelnelio.ss.framework.uc.api.generation;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionToolchains;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UcGeneration {
    private IUcWorkspaceMutable workspace;
    private Path workingDirectory;
    private boolean interactive;
    private boolean async;
    private String destinationText;
    private Path destination;
    private ImmutableList<Path> adapterPacks;
    private ISessionToolchains sessionToolchains;
    private boolean copyFiles;
    private boolean copySdk;
    private boolean copyProject;
    private boolean noCopy;
    private boolean template;
    private boolean newProject;
    private boolean listFilesEwp;
    private boolean generateIfErrors;
    private boolean overwriteProjectConfigs;
    private boolean overwriteProjectSources;
    private boolean incrementalACs = true;
    private String exportTemplateLocation;
    private Set<SetupId> tools = new LinkedHashSet<>();
    private String projectName;
    private long generatorTimeout = -1L;
    private IUcContext context;
    private boolean projectGeneration = true;
    private boolean workspaceGeneration;
    private List<IProjectType> projectTypes;
    private String toolchain;

    public UcGeneration() {
    }

    /** A copy that shares no mutable state with this one, for use on another thread. */
    public UcGeneration copy() {
        UcGeneration c = new UcGeneration();
        c.workspace = workspace;
        c.workingDirectory = workingDirectory;
        c.interactive = interactive;
        c.async = async;
        c.destinationText = destinationText;
        c.destination = destination;
        c.adapterPacks = adapterPacks;
        c.sessionToolchains = sessionToolchains;
        c.copyFiles = copyFiles;
        c.copySdk = copySdk;
        c.copyProject = copyProject;
        c.noCopy = noCopy;
        c.template = template;
        c.newProject = newProject;
        c.listFilesEwp = listFilesEwp;
        c.generateIfErrors = generateIfErrors;
        c.overwriteProjectConfigs = overwriteProjectConfigs;
        c.overwriteProjectSources = overwriteProjectSources;
        c.incrementalACs = incrementalACs;
        c.exportTemplateLocation = exportTemplateLocation;
        c.tools = new LinkedHashSet<>(tools);
        c.projectName = projectName;
        c.generatorTimeout = generatorTimeout;
        c.context = context;
        c.projectGeneration = projectGeneration;
        c.workspaceGeneration = workspaceGeneration;
        c.projectTypes = projectTypes == null ? null : List.copyOf(projectTypes);
        c.toolchain = toolchain;
        return c;
    }

    public UcGeneration setWorkspace(IUcWorkspaceMutable workspace) {
        this.workspace = workspace;
        return this;
    }

    public UcGeneration setWorkingDirectory(Path workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public UcGeneration setInteractive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }

    public UcGeneration runAsync(boolean async) {
        this.async = async;
        return this;
    }

    /** A destination as typed; it is resolved against the working directory when used. */
    public UcGeneration setDestination(String destination) {
        this.destinationText = destination;
        this.destination = null;
        return this;
    }

    public UcGeneration setDestination(Path destination) {
        this.destination = destination;
        this.destinationText = null;
        return this;
    }

    public boolean hasDestination() {
        return destination != null || (destinationText != null && !destinationText.isBlank());
    }

    /** The destination, a typed one resolved against the working directory; null when none is set. */
    public Path destination() {
        if (destination != null || !hasDestination()) {
            return destination;
        }
        Path typed = Path.of(destinationText);
        return workingDirectory == null || typed.isAbsolute() ? typed : workingDirectory.resolve(typed);
    }

    /** Null means the packs of the SDK and the installation. */
    public UcGeneration setAdapterPacks(ImmutableList<Path> adapterPacks) {
        this.adapterPacks = adapterPacks;
        return this;
    }

    /** Null means the registered toolchains. */
    public UcGeneration setSessionToolchains(ISessionToolchains sessionToolchains) {
        this.sessionToolchains = sessionToolchains;
        return this;
    }

    public UcGeneration setCopyFiles(boolean copyFiles) {
        this.copyFiles = copyFiles;
        return this;
    }

    public UcGeneration setCopySdk(boolean copySdk) {
        this.copySdk = copySdk;
        return this;
    }

    public UcGeneration setCopyProject(boolean copyProject) {
        this.copyProject = copyProject;
        return this;
    }

    public UcGeneration setNoCopy(boolean noCopy) {
        this.noCopy = noCopy;
        return this;
    }

    public UcGeneration setTemplate(boolean template) {
        this.template = template;
        return this;
    }

    public UcGeneration setNewProject(boolean newProject) {
        this.newProject = newProject;
        return this;
    }

    public UcGeneration setListFilesEwp(boolean listFilesEwp) {
        this.listFilesEwp = listFilesEwp;
        return this;
    }

    public UcGeneration setGenerateIfErrors(boolean generateIfErrors) {
        this.generateIfErrors = generateIfErrors;
        return this;
    }

    public boolean generateIfErrors() {
        return generateIfErrors;
    }

    public UcGeneration setOverwriteProjectConfigs(boolean overwriteProjectConfigs) {
        this.overwriteProjectConfigs = overwriteProjectConfigs;
        return this;
    }

    public UcGeneration setOverwriteProjectSources(boolean overwriteProjectSources) {
        this.overwriteProjectSources = overwriteProjectSources;
        return this;
    }

    public UcGeneration setIncrementalACs(boolean incrementalACs) {
        this.incrementalACs = incrementalACs;
        return this;
    }

    public UcGeneration setExportTemplateLocation(String exportTemplateLocation) {
        this.exportTemplateLocation = exportTemplateLocation;
        return this;
    }

    /** The configuration tools that generate; empty means every active tool. */
    public UcGeneration setTools(Set<SetupId> tools) {
        this.tools = new LinkedHashSet<>(tools);
        return this;
    }

    public UcGeneration setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public UcGeneration setGeneratorTimeout(long generatorTimeoutMillis) {
        this.generatorTimeout = generatorTimeoutMillis;
        return this;
    }

    public UcGeneration setContext(IUcContext context) {
        this.context = context;
        return this;
    }

    public UcGeneration runProjectGeneration(boolean projectGeneration) {
        this.projectGeneration = projectGeneration;
        return this;
    }

    public UcGeneration runWorkspaceGeneration(boolean workspaceGeneration) {
        this.workspaceGeneration = workspaceGeneration;
        return this;
    }

    /** The project types to generate for; not set means the project's defaults. */
    public UcGeneration setProjectTypes(List<IProjectType> projectTypes) {
        this.projectTypes = List.copyOf(projectTypes);
        return this;
    }

    /** The id of the toolchain component to generate for. */
    public UcGeneration setToolchain(String toolchain) {
        this.toolchain = toolchain;
        return this;
    }

    /** Runs the generation; a failure throws UcException. */
    public void generate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
