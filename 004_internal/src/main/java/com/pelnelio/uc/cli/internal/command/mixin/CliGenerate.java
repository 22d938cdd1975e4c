/*
 * Collects the generation options for the CLI, checks them, and runs generation for one project or
 * for every project in a workspace. Picocli fills the fields from the command line, and
 * setupGenerationOptions turns them into a UcGeneration options object. In the single-project path
 * one project container is loaded, options are built and doRunProjectGeneration generates it. In
 * the workspace path the primary project is loaded first and its state seeds a base options
 * object. Each project then runs as its own task on a shared pool, using its own copy of the
 * options. The workspace-level generation runs only when no project failed or when force is set.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.thread.PelnelioExecutors;
import com.pelnelio.java.utils.thread.PelnelioThreadFactory;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.ss.framework.uc.api.generation.UcGeneration;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.IResolvedHighlightHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionToolchains;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SpecVersionMilestones;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.uc.cli.internal.command.CliRoot;
import com.pelnelio.uc.cli.internal.command.UcCliPossibilities;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * Picocli writes the annotated fields by reflection, so most of them are read in this class but
 * never assigned in it.
 */
@SuppressWarnings("unused")
public final class CliGenerate
{
    /**
     * Shared CLI options. validateExtraArgs builds its feedback channel from these.
     */
    @Mixin
    private BaseOptions cliConfig;

    /**
     * Combined in doRunProjectGeneration with the spec-version milestone to decide whether
     * warnings block generation, and also passed through when workspace projects are loaded.
     */
    @Option(names = "--require-clean-project", description = "Requires that an .slcp have no warnings, otherwise generation will be halted.")
    boolean requireCleanProject;

    /**
     * Handed to CliGenerator.handleToolchainComponent. If that call reports failure,
     * setupGenerationOptions throws a UcException with code -8.
     */
    @Option(names = { "-tlcn", "--toolchain" }, paramLabel = "TOOLCHAIN", description = "The toolchain to generate for. Toolchain components brought in are not treated the same as standard components and should not appear in any other components dependency graph.")
    private String toolchain;

    /**
     * Picocli splits the value on commas. Each element is then split on a colon in
     * computeLocallySourcedToolchains. The field stays null when the option is absent, and then no
     * session toolchains are set.
     */
    @Option(names = "--toolchain-locations", paramLabel = "TOOLCHAIN_LOCATION_ENTRY", split = ",", description = "Comma separated list of session specific toolchain entries for this generation. Each entry is composed of a toolchain id (for instance, 'gcc'), a ':', and then the file path to the toolchain executable. Each entry is separated by a ','. In most cases, this field is better filled in using SLT Configuration files and has special rules. Whilst it can be set like any other cli option, the '[ toolchain ]' category is examined and each key/value there will be collected and treated as input to this option unless an SLT option for 'toolchain-locations' is explicitly defined.")
    private List<String> toolchainLocations;

    /**
     * Kept as one raw string and split as CSV in setupGenerationOptions. For example "a,b" becomes
     * [a, b], and null becomes an empty list.
     */
    @Option(names = { "-o", "--output-type" }, completionCandidates = OutputTypeCandidates.class, description = "The output of the generation, effectively what kinds of files should be generated, and for what tools/ides. You may list more than one type, separated by commas. Some types may not be available depending on the selected project or components. All known output types: [ ${COMPLETION-CANDIDATES} ]")
    private String outputType;

    /**
     * Exclusive group, so picocli accepts only one of copy-sources, the precise-copy group or
     * no-copy. The initialiser keeps the accessors non-null when none of them is given.
     */
    @ArgGroup(exclusive = true, heading = "Copy Options")
    CopyType copyType = new CopyType();

    /**
     * Picocli does not enforce the conflict with copy options. validateExtraArgs rejects that
     * combination explicitly.
     */
    @Option(names = { "-tpl", "--template-output" }, description = "Causes all files to be generated as in the template style. This is useful for pre-made examples. This turns on no_copy and therefore cannot be used with copy sources.")
    private boolean templateOutput;

    @Option(names = { "-np", "--new-project" }, description = "This runs the new project layout generation step. This will copy the slcp file and all files defined in the slcp into the output directory by default. All files referenced from the slcp will have their references updated to point to the copied location. Any sources that should be highlighted will be shown on the CLI output. The new location can be used for any subsequent generations.")
    private boolean newProject;

    /**
     * Used twice. validateExtraArgs resolves it and loads project types from that folder, and
     * setupGenerationOptions passes the raw string on as the export template location.
     */
    @Option(names = { "-extmpl", "--export-templates" }, paramLabel = "EXPORT_TEMPLATES_FOLDER", description = "Specifies that the exporters should look in this directory for custom export templates. Each exporter requires it's own particular name for the files in this directory, but generally they are looking for the same files defined in the global exporter directory (<install>/developer/exporter_templates) using 'custom.<extension>' (e.g. custom.project.mak)")
    private String exportTempLoc;

    /**
     * Holds the mutually exclusive copy choices. setupGenerationOptions reads them through the
     * accessors.
     */
    public static final class CopyType
    {
        @Option(names = { "-cp", "--copy-sources" }, description = "Copies all files to be copied into the project including any headers. This will also ensure that all Component include paths and libraries point to the project locations. This cannot be used with template output or any other copy option.")
        private boolean copySrc;

        /**
         * Non-exclusive inner group, so the SDK and project copy flags may be combined with each
         * other but not with the outer options.
         */
        @ArgGroup(exclusive = false)
        PreciseCopyType preciseCopy = new PreciseCopyType();

        @Option(names = { "-nocp", "--no-copy" }, description = "Causes all files to be linked into the generation location. Only generated files will exist in the generation location. This cannot be used with any other copy option.")
        private boolean noCopy;

        public boolean copySrc()
        {
            return copySrc;
        }

        public boolean noCopy()
        {
            return noCopy;
        }

        /**
         * True when any copy flag is set, including either precise flag. Used to reject template
         * output.
         */
        public boolean atLeastOneOption()
        {
            return copySrc || preciseCopy.atLeastOneOption() || noCopy;
        }
    }

    /**
     * The two flags can be set together. Each maps to its own UcGeneration setter.
     */
    private static final class PreciseCopyType
    {
        @Option(names = { "-cpsdk", "--copy-sdk-sources" }, description = "Causes all files from the SDK to be copied into the project including any headers. This will also ensure that all Component include paths and libraries point to the project locations. This cannot be used with template output or copy all sources. This can be combined with copy project sources.")
        private boolean copySrcSdk;

        @Option(names = { "-cpproj", "--copy-proj-sources" }, description = "Causes all files from the project file to be copied into the generation location including any headers. This will also ensure that all Component include paths and libraries point to the project locations. This cannot be used with template output or copy all sources. This can be combined with copy sdk sources.")
        private boolean copySrcProj;

        public boolean copySrcSdk()
        {
            return copySrcSdk;
        }

        public boolean copySrcProj()
        {
            return copySrcProj;
        }

        public boolean atLeastOneOption()
        {
            return copySrcSdk || copySrcProj;
        }
    }

    /**
     * An empty list, the default, means every active tool generates. The list is converted through
     * CliGenerator.convertToSetups.
     */
    @Option(names = { "-tools", "--config-tools" }, split = ",", description = "Specifies the tools that should generate based on the file extension. If this is not provided, then all active tools will generate. You may list more than one tool extension separated by commas.")
    private List<String> tools = new ArrayList<>();

    @Option(names = { "-lfewp", "--list-files-ewp" }, description = "Forces the IAR *.ewp file generator to define all Project Configuration Tools contributed files in the *.ewp as well as the ipcf file. This may help some use-cases that don't support the ipcf mechanism.")
    private boolean iarListFilesEwp;

    /**
     * In the workspace path this renames the workspace. It is applied as the project name only
     * when setupGenerationOptions receives no workspace.
     */
    @Option(names = { "-name", "--project-name", "--workspace-name" }, paramLabel = "OUTPUT_NAME", description = "The name of the output project or workspace. This will override the default name based on the slcp or slcw project name. This will only apply to the workspace when running generation for a workspace.")
    private String outputName;

    /**
     * -1 is the sentinel for keeping the UcGeneration default. Any other value is taken as seconds
     * and multiplied by 1000, so 45 becomes 45000 ms.
     */
    @Option(names = "--generator-timeout", paramLabel = "GENERATOR_TIMEOUT_SECONDS", defaultValue = "-1", description = "The timeout specified for each generation cycle in seconds. One call to 'generate' may result in multiple generation cycles, so the total generation time may be multiples of this input. The default is 30 seconds.")
    private long generatorTimeout;

    /**
     * Non-exclusive group, so --overwrite-all can be combined with explicit per-kind choices.
     */
    @ArgGroup(exclusive = false, heading = "Incremental Build Commands")
    OverwriteSources overwriteSources = new OverwriteSources();

    /**
     * The boxed Boolean fields distinguish "not given" (null) from an explicit value. Null falls
     * back to overwriteAll.
     */
    private static final class OverwriteSources
    {
        @Option(names = { "--overwrite-all" }, description = "Specifies that any files in the generation destination that have been changed in the SDK should be overwritten. This enables all subcommands in this group.")
        private boolean overwriteAll;

        @Option(names = { "--replace-config" }, description = "Specifies that configuration files that already exist at the generation destination should be overwritten. This WILL DELETE USER PROJECT CONFIGURATION CUSTOMISATIONS! This is only intended to be used for CI/CD flows that with to have an incremental build during sdk, sdk extension, or other metadata development. ")
        private Boolean replaceConfig;

        @Option(names = { "--replace-sources" }, description = "Specifies that any source files copied into the project should be overwritten. This WILL DELETE ANY USER CHANGES TO SOURCE CODE! This is only intended to be used for CI/CD flows that with to have an incremental build during sdk, sdk extension, or other metadata development. ")
        private Boolean replaceSources;

        /**
         * Stored as a disable flag and inverted when passed to setIncrementalACs.
         */
        @Option(names = { "--no-incremental-ac" }, description = "Whether this generation should enable or disable automatic AC incremental generation.")
        private boolean disableIncrementalACs;

        /**
         * Whether project configs should be overwritten during generation.
         */
        public boolean shouldReplaceConfigs()
        {
            // An explicit replaceConfig wins. For example, overwriteAll true with replaceConfig
            // null gives true, and overwriteAll true with replaceConfig false gives false.
            return replaceConfig == null ? overwriteAll : replaceConfig;
        }

        /**
         * Whether project sources should be overwritten during generation.
         */
        public boolean shouldReplaceSources()
        {
            // Same fallback as configs: --overwrite-all alone makes this true unless
            // --replace-sources was given a value.
            return replaceSources == null ? overwriteAll : replaceSources;
        }
    }

    /**
     * Static pool shared by every instance, capped at 16 threads, with non-daemon named threads.
     * Workspace project tasks run here.
     */
    private static final ExecutorService threadEngine = PelnelioExecutors.newMaxCachedThreadPool(16, PelnelioThreadFactory.withName("Cli-Generation-Thread").setDaemon(false).create());

    public BaseOptions getCliConfig()
    {
        return cliConfig;
    }

    /**
     * Returns false after printing to the error stream when template output is combined with any
     * copy flag. Otherwise it registers export templates if a folder was given and returns true.
     */
    public boolean validateExtraArgs( CliRoot root )
    {
        //////////// Session Config ////////////
        final var feedback = root.feedback(cliConfig);

        //////////// Generate Copy Options ////////////
        if(templateOutput && copyType.atLeastOneOption())
        {
            feedback.err().println("template output option cannot be used with any copy sources argument.");
            return false;
        }

        if( TextUtils.hasContent(exportTempLoc) )
        {
            // The path is resolved through feedback, so a relative folder is taken against the
            // CLI's resolution base rather than the process directory.
            final var path = feedback.resolve(exportTempLoc).toFile();
            ProjectType.manager().loadFromExternalFolder(path);
        }

        return true;
    }


    /**
     * Picocli iterates this for completion and for the ${COMPLETION-CANDIDATES} list in the
     * --output-type help. The list is rebuilt from the project type manager on each iteration.
     */
    static class OutputTypeCandidates implements Iterable<String>
    {
        @Override
        public Iterator<String> iterator()
        {
            return loadAllTypes().iterator();
        }

        private static List<String> loadAllTypes()
        {
            ArrayList<String> output = new ArrayList<>();

            for (IProjectType projType : ProjectType.manager().getAllProjectTypes())
            {
                // matches requires the whole keyword to be word characters. A keyword like
                // "make-ide" is skipped, while "cmake" is kept. Only the first such keyword of
                // each type is added, and a type with none adds nothing.
                projType.matchingKeywords().stream().filter(s -> s.matches("\\w+")).findFirst().ifPresent(output::add);
            }

            // Sorted so completion and help output are alphabetical and do not depend on manager
            // order.
            output.sort(String::compareTo);
            return output;
        }
    }

    /**
     * Returns -1 when the project cannot be loaded. Passing a null workspace to
     * setupGenerationOptions lets outputName become the project name.
     */
    public Integer runProjectGenerationNoWorkspace(CliProjectOrWorkspaceImplicit projectBase, IUcSdk sdk, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean force )
    {
        final var projectContainerOptional = projectBase.loadProjectContainer(sdk, feedback, sltFeatures, true, true, force);

        if (projectContainerOptional.isEmpty())
        {
            return -1;
        }

        final var projectContainer = projectContainerOptional.get();
        final var project = projectContainer.project();
        var genOpts = setupGenerationOptions(null, project.ucFramework(), project.context().projectState(), projectBase.destination(), projectBase, feedback, force);
        return doRunProjectGeneration(projectContainer, genOpts, projectBase, feedback, force);
    }

    public Integer runProjectGenerationWithWorkspace(CliProjectOrWorkspaceImplicit workspaceBase, IUcWorkspaceMutable workspace, IUcSdk sdk, List<IUcWorkspaceIncludedProject> projectsToGenerate, Path workspaceLocation, String destination, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean force )
    {
        // With no explicit destination, every project and the workspace generate into the
        // workspace location.
        final var realDestination = destination == null ? workspaceLocation.toString() : destination;
        // The primary project is loaded first because its project state seeds the base options
        // shared by all project tasks.
        final var primaryContainerResults = loadWorkspaceProject(workspaceBase, workspace, sdk, workspace.primaryProject(), workspaceLocation, realDestination, feedback, sltFeatures, force);

        if (!primaryContainerResults.isOK())
        {
            // A primary load failure stops everything before any task is created. The
            // UcException's own exit code is returned.
            return primaryContainerResults.error().exitCode();
        }

        if(outputName != null)
        {
            workspace.setName(outputName);
        }

        final var projState = primaryContainerResults.okValue().project().context().projectState();

        var baseGenOpts = setupGenerationOptions(workspace, workspace.ucFramework(), projState, realDestination, workspaceBase, feedback, force);

        Collection<Callable<Pair<String, Integer>>> projects = new ArrayList<>();

        for (var projectToGenerate : projectsToGenerate)
        {
            Result<ProjectContainer, ? extends UcException> projectContainerResult;
            // Reuses the primary load result instead of loading that project a second time.
            if (projectToGenerate.equals(workspace.primaryProject()))
            {
                projectContainerResult = primaryContainerResults;
            }
            else
            {
                projectContainerResult = loadWorkspaceProject(workspaceBase, workspace, sdk, projectToGenerate, workspaceLocation, realDestination, feedback, sltFeatures, force);
            }

            if (!projectContainerResult.isOK())
            {
                // exit immediately on any project load error
                return projectContainerResult.error().exitCode();
            }

            // Each task gets its own copy of the base options because doRunProjectGeneration
            // mutates them with setContext and a destination. The lambda captures the
            // per-iteration result, which is effectively final.
            projects.add(() -> runThreadedProjectGeneration(baseGenOpts.copy(), projectContainerResult.okValue(), realDestination, workspaceBase, feedback, force));
        }

        try
        {
            // invokeAll blocks until every task finishes. The futures come back in submission
            // order, so failures are reported in project order.
            List<Future<Pair<String, Integer>>> futures = threadEngine.invokeAll(projects);
            int exitCode = 0;

            for (Future<Pair<String, Integer>> future : futures)
            {
                final var result = future.get();
                // With force, failing projects are neither reported nor counted, and workspace
                // generation still runs. Without force, exitCode keeps the code of the last
                // failing project.
                if ((result.second != 0) && (!force))
                {
                    feedback.out().println("Project " + result.first + " in workspace failed to generate during generate-workspace command.");
                    exitCode = result.second;
                }
            }

            if (exitCode != 0)
            {
                return exitCode;
            }

            // A fresh copy is used so the workspace step starts from the base options, not from
            // any project's mutations.
            return runWorkspaceGeneration(workspace, baseGenOpts.copy(), feedback);
        }
        catch (InterruptedException e)
        {
            feedback.unifiedLogger().userWarning("Workspace generation interrupted!", e);
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            // -7 marks this case.
            Thread.currentThread().interrupt();
            return -7;
        }
        catch (ExecutionException e)
        {
            // Reached when a project task threw instead of returning a code. The cause is logged
            // and -1 is returned.
            feedback.unifiedLogger().userError("Failed to complete Workspace project generation!\n-- " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Logs a load failure together with the workspace location, then returns the result unchanged
     * so the caller decides how to exit.
     */
    private Result<ProjectContainer, ? extends UcException> loadWorkspaceProject(CliProjectOrWorkspaceImplicit workspaceBase, IUcWorkspaceMutable workspace, IUcSdk sdk, IUcWorkspaceIncludedProject projectToLoad, Path workspaceLocation, String destination, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean force)
    {
        final var projectContainerResult = workspaceBase.loadWorkspaceProjectResults(workspace, sdk, projectToLoad, feedback, sltFeatures, requireCleanProject, force);
        if (!projectContainerResult.isOK())
        {
            final var error = projectContainerResult.error();
            final var msg = MessageFormat.format("Error loading project for workspace: {0}\n{1}", workspaceLocation, error.getMessage());
            feedback.unifiedLogger().userError(msg, projectContainerResult.error());
        }

        return projectContainerResult;
    }

    /**
     * Pairs the project id with its exit code so the collecting loop can name the project that
     * failed.
     */
    private Pair<String, Integer> runThreadedProjectGeneration(UcGeneration genOpts, ProjectContainer project, String destination, CliProjectOrWorkspaceImplicit projectBase, ICliOutput feedback, boolean force)
    {
        final var genResult = doRunProjectGeneration(project, genOpts, projectBase, feedback, force);
        return Pair.of(project.project().id(), genResult);
    }

    /**
     * Builds the shared options: synchronous, non-interactive, with the copy, overwrite, tool and
     * toolchain settings taken from the fields. Throws a UcException with code -8 if project type
     * or toolchain handling fails, and that exception escapes both run methods.
     */
    private UcGeneration setupGenerationOptions(IUcWorkspaceMutable workspace, IUcFramework framework, IUcProjectState state, String genDir, CliProjectOrWorkspaceImplicit projectBase, ICliOutput feedback, boolean forceProjectGenerate)
    {
        var outputTypes = outputType != null ? ImmutableList.copyOf(CommonSplitters.CSV.split(outputType)) : Collections.<String>emptyList();

        final boolean cpSdk  = copyType.preciseCopy.copySrcSdk();
        final boolean cpProj = copyType.preciseCopy.copySrcProj();

        // May be null when no custom tool paths are defined, which is distinct from an empty list
        // of valid packs.
        final var overridingAdapterPacksResolved = computeLocallySourcedAdapterPacks(projectBase, feedback);
        final var sessionToolchains = computeLocallySourcedToolchains(feedback);

        final var genOptions = new UcGeneration()
                .setWorkspace(workspace)
                .setWorkingDirectory(feedback.workingDirectory())
                .setInteractive(false)
                .runAsync(false)
                .setDestination(genDir)
                .setAdapterPacks(overridingAdapterPacksResolved)
                .setSessionToolchains(sessionToolchains)
                .setCopyFiles(copyType.copySrc())
                .setCopySdk(cpSdk)
                .setCopyProject(cpProj)
                .setNoCopy(copyType.noCopy())
                .setTemplate(templateOutput)
                .setNewProject(newProject)
                .setListFilesEwp(iarListFilesEwp)
                .setGenerateIfErrors(forceProjectGenerate)
                .setOverwriteProjectConfigs(overwriteSources.shouldReplaceConfigs())
                .setOverwriteProjectSources(overwriteSources.shouldReplaceSources())
                .setIncrementalACs(!overwriteSources.disableIncrementalACs)
                .setExportTemplateLocation(exportTempLoc)
                .setTools(CliGenerator.convertToSetups(tools, feedback));

        // In workspace mode the name belongs to the workspace, which
        // runProjectGenerationWithWorkspace renames, so no project name is set.
        if(workspace == null)
        {
            genOptions.setProjectName(outputName);
        }

        if(generatorTimeout != -1L)
             genOptions.setGeneratorTimeout(generatorTimeout * 1000L);

        // Handle ProjectType selection
        if(!CliGenerator.handleProjectTypeSelection(genOptions, state, outputTypes, feedback))
            throw new UcException("", -8);

        if(!CliGenerator.handleToolchainComponent(toolchain, framework, genOptions, feedback))
            throw new UcException("", -8);

        return genOptions;
    }

    /**
     * Returns null when no customs are defined. Otherwise it returns only the paths that are
     * existing directories, which may leave an empty list.
     */
    private ImmutableList<Path> computeLocallySourcedAdapterPacks(final CliProjectOrWorkspaceImplicit projectBase, final ICliOutput feedback)
    {
        // Merge any local sourced adapter packs into the generation
        final var cliExtTools = projectBase.extTools();
        if(!cliExtTools.customsDefined())
            return null;

        final var packBuilder = new ImmutableList.Builder<Path>();
        for(Path apackPath :  cliExtTools.customAdapterPacks(feedback))
        {
            // A non-directory path is reported on standard output and skipped instead of failing
            // the whole generation.
            if( !Files.isDirectory(apackPath) )
            {
                feedback.out().println("Ignoring path (not a directory) for adapter pack on tool-path: " + apackPath);
                continue;
            }

            packBuilder.add(apackPath);
        }
        return packBuilder.build();
    }

    /**
     * Returns null when the option was not given, so no session toolchains are set.
     */
    private ISessionToolchains computeLocallySourcedToolchains( final ICliOutput feedback )
    {
        if( toolchainLocations == null )
            return null;

        final var toolchains = new HashMap<String, Path>();
        for(String toolchainEntry : toolchainLocations)
        {
            final var idToLocSplit = CommonSplitters.COLON.splitToList(toolchainEntry);
            // An entry must split into exactly two parts on the colon, for example
            // "gcc:/opt/gcc/bin". Any other entry prints a message and is skipped.
            if(idToLocSplit.size() != 2)
            {
                feedback.out().println("Encountered an empty component:instance reference. Ensure there is only one comma between component ids in a 'with' or 'without' statement.");
                continue;
            }

            final var id = idToLocSplit.get(0);
            final var location = idToLocSplit.get(1);
            // Resolution goes through feedback, so relative executable paths are anchored the same
            // way as other CLI paths.
            final var resolvedLocation = feedback.resolve(location);

            // A repeated id overwrites the earlier entry, so the last occurrence wins.
            toolchains.put(id, resolvedLocation);
            feedback.unifiedLogger().internalInfo("Added custom toolchain location entry: " + id + " -> " + location + "(Location has resolved to )" + resolvedLocation);
        }

        return ISessionToolchains.toolchainLocationsResolved(toolchains);
    }

    private Integer doRunProjectGeneration(ProjectContainer projectContainer, UcGeneration genOptions, CliProjectOrWorkspaceImplicit projectBase, ICliOutput feedback, boolean forceProjectGenerate)
    {
        // Warnings block generation either when the project's spec version is at or past the
        // clean-project milestone or when --require-clean-project is set.
        var forceClean = SpecVersionMilestones.requireCleanProject(projectContainer.project().ucFramework().specVersion()) || requireCleanProject;

        if( forceClean && projectContainer.hasIssues() && !forceProjectGenerate )
        {
            var slcpName = projectContainer.project() != null ? projectContainer.project().parseStatus().parseLocation().map(Object::toString).orElse(".slcp") : ".slcp";
            feedback.out().println("Generation failed: " + slcpName + " contains parse issues. As of .slcs spec version " + SpecVersionMilestones.rangeToString(SpecVersionMilestones.requireCleanProjectBoundary()) + ", projects must not contain any warnings to generate.");
            feedback.out().println("To override this behaviour, opt in using --force.");
            // Returns 1, which differs from the -1 used for a generation failure. --force skips
            // this check.
            return 1;
        }

        final var project = projectContainer.project();
        // Binds the options to this project and disables the workspace step, so only project files
        // are generated here.
        genOptions.setContext(project.context()).runWorkspaceGeneration(false);

        if (!genOptions.hasDestination())
        {
            // Without a CLI or workspace destination, the project state's own generation directory
            // is used.
            genOptions.setDestination(project.context().projectState().generationDirectory());
        }

        final var success = CliGenerator.generate(project, genOptions, feedback);

        final var outputDir = genOptions.hasDestination() ? genOptions.destination() : project.context().projectState().generationDirectory();
        // Falls back to the project name when the label is empty.
        final var projectLabel = TextUtils.hasContent(project.label()) ? project.label() : project.projectName();

        if (success)
        {
            feedback.out().println("Generation for " + projectLabel + " to " + outputDir + " has completed.");
            final var highlight = project.uiHint(UiHintId.HIGHLIGHTED_FILES);
            if (highlight.data().isPresent())
            {
                // Highlight hints are resolved against the project before printing, giving the
                // focus file and reference list.
                renderHighlightedContent(highlight.data().get().resolveByProject(project), feedback);
            }

            return 0;
        }
        else
        {
            feedback.err().println("Generation to " + outputDir.normalize() + " for " + projectLabel + " did not succeed.");
            // On failure, suggestions from UcCliPossibilities are printed before -1 is returned.
            UcCliPossibilities.checkPossibilities(project, feedback, 20);
            return -1;
        }
    }

    /**
     * Prints the focus file first and then each highlighted entry, coloured green when the session
     * uses colour. Each block appears only when it has data.
     */
    private void renderHighlightedContent(IResolvedHighlightHint highlight, ICliOutput feedback)
    {
        CliSessionData session = feedback.session();

        if (highlight.focus().isPresent())
        {
            String focused = highlight.focus().get();
            feedback.out().println(session.colourIfNeeded("Open " + focused + " to get started.", CliColour.GREEN));
        }

        if (!highlight.highlighted().isEmpty())
        {
            feedback.out().println("Reference the following for more information: ");
            highlight.highlighted().forEach(hint -> feedback.out().println(session.colourIfNeeded("  " + hint, CliColour.GREEN)));
        }
    }

    /**
     * Returns 0 on success and -10 on failure, which the workspace caller passes straight through.
     */
    private Integer runWorkspaceGeneration(IUcWorkspaceMutable workspace, UcGeneration genOptions, ICliOutput feedback)
    {
        // Switches the copied options to workspace-only generation, so projects are not generated
        // a second time.
        genOptions.runProjectGeneration(false).runWorkspaceGeneration(true).setWorkspace(workspace);

        // Falls back to the workspace's generation directory, or null when it has none.
        final var outputDir = genOptions.hasDestination() ? genOptions.destination() : workspace.generationDirectory().orElse(null);

        if(!genOptions.hasDestination())
        {
            genOptions.setDestination(outputDir);
        }

        final var success = CliGenerator.generate(workspace, genOptions, feedback);

        if (success)
        {
            feedback.out().println("Generation for Workspace " + workspace.name() + " to " + outputDir + " has completed.");
            return 0;
        }

        feedback.err().println("Generation for Workspace " + outputDir.normalize() + " for " + workspace.name() + " did not succeed.");
        return -10;
    }
}
