// Stand-in for the host platform: the options of one generation run (a fluent builder) and the run itself.
package com.pelnelio.ss.framework.uc.api.generation;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionToolchains;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

    /**
     * The destination, a typed one resolved against the working directory; null when none is set. When a project of
     * the workspace is generated, the folder named by its id in the workspace below it.
     */
    public Path destination() {
        Path base = destination;
        if (base == null && hasDestination()) {
            base = resolveTyped(destinationText);
        }
        if (base == null || workspace == null || !projectGeneration || context == null) {
            return base;
        }
        Optional<Path> projectFile = context.<IUcProject>setupData(IUcProject.SETUP_ID).parseStatus().parseLocation()
                .map(p -> ((Path) p).toAbsolutePath().normalize());
        Path folder = base;
        return workspace.projects().stream().filter(p -> p.projectFile() != null && Optional.of(p.projectFile().toAbsolutePath().normalize()).equals(projectFile))
                .findFirst().map(p -> folder.resolve(p.id())).orElse(base);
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

    /**
     * Runs the generation: the project of the context into the destination (for a project of the workspace, the folder
     * named by its id in the workspace, below the destination), then the workspace's own files when asked; each cycle
     * within the generator timeout when one is set. A failure throws UcException. The project types that an export
     * template folder added end with it.
     */
    public void generate() {
        Callable<Void> cycle = () -> {
            if (projectGeneration && context != null) {
                new UcGenerationRun(this, requireDestination()).generateProject(context);
            }
            if (workspaceGeneration && workspace != null) {
                new UcGenerationRun(this, requireDestination()).generateWorkspace(workspace);
            }
            return null;
        };
        ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "uc-generation");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Future<Void> run = runner.submit(cycle);
            if (generatorTimeout > 0) {
                run.get(generatorTimeout, TimeUnit.MILLISECONDS);
            } else {
                run.get();
            }
        } catch (TimeoutException e) {
            throw new UcException("Generation did not finish within the generator timeout of " + generatorTimeout / 1000.0 + " s", e, -1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UcException("Generation was interrupted", e, -7);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof UcException uc ? uc : new UcException(String.valueOf(cause), cause, -1);
        } finally {
            runner.shutdownNow();
            ProjectType.manager().unloadExternalTypes();
        }
    }

    private Path requireDestination() {
        Path path = destination();
        if (path == null) {
            throw new UcException("No generation destination was given", -1);
        }
        return path;
    }

    String projectName() {
        return projectName;
    }

    /** The export template folder, resolved against the working directory; null when none is set. */
    Path exportTemplateLocation() {
        return exportTemplateLocation == null || exportTemplateLocation.isBlank() ? null : resolveTyped(exportTemplateLocation);
    }

    /** A typed path, resolved against the working directory when it is relative and one is set. */
    private Path resolveTyped(String typed) {
        Path path = Path.of(typed);
        return workingDirectory == null || path.isAbsolute() ? path : workingDirectory.resolve(path);
    }

    String toolchain() {
        return toolchain;
    }

    List<IProjectType> projectTypes() {
        return projectTypes;
    }

    ISessionToolchains sessionToolchains() {
        return sessionToolchains;
    }

    ImmutableList<Path> adapterPacks() {
        return adapterPacks;
    }

    Set<SetupId> tools() {
        return tools;
    }

    boolean copyFiles() {
        return copyFiles;
    }

    boolean copySdk() {
        return copySdk;
    }

    boolean copyProject() {
        return copyProject;
    }

    boolean noCopy() {
        return noCopy;
    }

    boolean template() {
        return template;
    }

    boolean newProject() {
        return newProject;
    }

    boolean listFilesEwp() {
        return listFilesEwp;
    }

    boolean overwriteProjectConfigs() {
        return overwriteProjectConfigs;
    }

    boolean overwriteProjectSources() {
        return overwriteProjectSources;
    }
}
