/*
 * Picocli mixin that adds workspace options (-w/--workspace and -pids/--projects) alongside the
 * project options of an embedded CliProject. Project loading is forwarded unchanged to CliProject.
 * Workspace loading resolves the .slcw path through the output object and checks that the file
 * exists. It then parses the file through a registry owned by this instance, runs the workspace
 * warning validator, and lets `force` decide whether warnings stop the run. Loading a project
 * inside a workspace asks that same registry for a context by project id and gives the context to
 * CliProject. As a result, the registry state built while parsing the workspace is shared with
 * later per-project loads on the same instance.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.project.IContextCreationIssue;
import com.pelnelio.ss.framework.uc.api.project.IUcContextManager;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.ISlcwRegistryMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.internal.api.model.slcw.SlcwRegistry;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcw.SlcwWarningsValidator;
import com.pelnelio.ss.framework.uc.core.internal.project.IUcContextManagerInternal;
import com.pelnelio.uc.cli.internal.command.exception.WorkspaceRequiredException;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import picocli.CommandLine;

/**
 * Explicit option style of either a workspace or project
 */
public class CliProjectOrWorkspace {

    @CommandLine.Mixin
    CliProject projectExplicit;

    /**
     * Duplicates the names of the workspace option below, so the two must be changed together.
     */
    public static final ImmutableList<String> WORKSPACE_OPTIONS = ImmutableList.of("-w", "--workspace");
    /**
     * An empty string counts as absent in isWorkspaceOperation, the same as null.
     */
    @CommandLine.Option(names = {"-w", "--workspace"}, paramLabel = "WORKSPACE_SLCW",
            description = "Location of the .slcw workspace file for use with this operation."
                    + "This option can be ommitted if the workspace is referenced via a positional parameter.")
    private String workspaceLocation;
    /**
     * Comma-split list, e.g. "-pids a,b" gives ["a", "b"]; the field has no initializer, so it
     * stays null when the option is absent.
     */
    @CommandLine.Option(names = {"-pids", "--projects"}, paramLabel = "PROJECT_IDS_IN_WORKSPACE",
            split = ",",
            splitSynopsisLabel = ",",
            description = "A String list of project ids, delimited by commas, within the workspace " +
                    "that you would like to generate." +
                    "This option is expected to be only used alongside a provided --w/--workspace.")
    private List<String> projectIds;

    /*
     * A workspace registry for CLI purposes.
     */
    private final ISlcwRegistryMutable cliWorkspaceRegistry = new SlcwRegistry(
            (IUcContextManagerInternal) IUcContextManager.instance());


    /**
     * Routes metadata to exactly one place: the workspace location when isWorkspace is true (with
     * a null project location), otherwise the project location with no workspace.
     */
    public static CliProjectOrWorkspace createDirectly(final String metadata,
                                                       final CliWithinWithout withinWithout,
                                                       final boolean isWorkspace,
                                                       final CliExternalTools extTools) {
        CliProjectOrWorkspace newMixin = new CliProjectOrWorkspace();
        newMixin.projectExplicit = CliProject.createDirectly(isWorkspace ? null : metadata, withinWithout, extTools);
        if (isWorkspace) {
            newMixin.workspaceLocation = metadata;
        }
        return newMixin;
    }

    public ISlcwRegistryMutable cliWorkspaceRegistry() {
        return cliWorkspaceRegistry;
    }

    public String workspaceLocation() {
        return workspaceLocation;
    }
    public List<String> projectIdsInWorkspace() {
        return projectIds;
    }

    public String projectLocation() {
        return projectExplicit.projectLocation();
    }

    public List<String> withinComponents() {
        return projectExplicit.withinComponents();
    }

    public String destination() {
        return projectExplicit.destination();
    }

    /**
     * True only for a non-empty -w value; a positional .slcw is not seen here.
     */
    public boolean isWorkspaceOperation() {
        return !(workspaceLocation == null || workspaceLocation.isEmpty());
    }

    public CliExternalTools extTools() {
        return projectExplicit.extTools();
    }

    /**
     * Load the project container.
     */
    Optional<ProjectContainer> loadProjectContainerWithLocation(String finalProjectLocation,
                                                                      final IUcSdkContent sdk,
                                                                      final ICliOutput feedback,
                                                                      final SltSdkFeatures sltFeatures,
                                                                      final boolean forceReasonableGenDestination,
                                                                      final boolean required,
                                                                      final boolean failOnWarnings,
                                                                      final boolean allowMissingComponents,
                                                                      final boolean force) {
        // Package-private bridge to CliProject for implicit wrappers. The fixed false fills a slot
        // callers cannot set, and no ignoreWarnings is passed.
        return projectExplicit.loadProjectContainerWithLocation(finalProjectLocation, sdk, feedback,
                sltFeatures, forceReasonableGenDestination, required, failOnWarnings, allowMissingComponents, false, force);
    }

    /**
     * A non-null workspaceLoc overrides the -w option; passing null falls back to the option's
     * value.
     */
    public Result<IUcWorkspace, ? extends UcException> loadWorkspace(IUcSdk sdk, ICliOutput feedback,
                                                                     String workspaceLoc,
                                                                     boolean force) {
        String workspaceLocationToLoad = workspaceLoc;
        if (workspaceLocationToLoad == null) {
            workspaceLocationToLoad = workspaceLocation();
        }
        // The location is resolved to a Path by the output object before any file check.
        Path slcwFile = feedback.resolve(workspaceLocationToLoad);
        Result<IUcWorkspace, ? extends UcException> workspaceResult = parseWorkspaceFile(feedback, slcwFile, sdk, force);

        // Errors from the existence check or from parsing are printed with the location as given
        // and returned as they are.
        if (!workspaceResult.isOK()) {
            feedback.err().println("The provided workspace file " + workspaceLocationToLoad + " had the following errors:");
            feedback.err().println(workspaceResult.right().getMessage());
            return workspaceResult;
        }

        // Warnings are checked only after a successful parse. Without force they turn into an
        // error result; with force they are printed and the parsed workspace is still returned.
        List<ParseIssue> warnings = SlcwWarningsValidator.validateSlcw(workspaceResult.okValue());
        if (!warnings.isEmpty()) {
            UcParsingException parseWarnings = stringifyForCli(warnings);
            if (!force) {
                feedback.err().println("Errors loading workspace " + slcwFile
                        + ": Refusing to continue. Specify '--force' if these issues should be ignored.\n"
                        + parseWarnings.getMessage());
                return Result.err(parseWarnings);
            } else {
                feedback.err().println("Warnings loading workspace:\n" + parseWarnings.getMessage());
            }
        }

        return workspaceResult;
    }

    private Result<IUcWorkspace, ? extends UcException> parseWorkspaceFile(final ICliOutput feedback,final Path slcwFile,
                                                                          final IUcSdk sdk, final boolean force) {
        // Fails both when the path is missing and when it names a directory or other non-regular
        // file.
        if (!Files.isRegularFile(slcwFile)) {
            return Result.err(new WorkspaceRequiredException("Workspace file does not exist: " + slcwFile));
        }
        try {
            // Registry parse issues are folded into one UcParsingException. Any exception thrown
            // during parsing is caught below and wrapped with code -5.
            return cliWorkspaceRegistry.findOrParseFromWorkspaceFile(slcwFile, sdk.framework())
                    .transformError(this::stringifyForCli);
        } catch (Exception e) {
            return Result.err(new UcException("Failed to load the workspace file. " + e.getMessage(), e, -5));
        }
    }

    /**
     * Joins issue messages one per line with a " - " prefix. For example, issues "a" and "b" give
     * " - a\n - b"; code -5 is used, as for other workspace load failures.
     */
    private UcParsingException stringifyForCli(Collection<ParseIssue> issues) {
        String msg = issues.stream().map(issue -> " - " + issue.message()).collect(Collectors.joining("\n"));
        return new UcParsingException(msg, -5);
    }

    /**
     * Optional-returning wrapper over loadWorkspaceProjectResults. A failure is reported through
     * the unified logger as a user error rather than returned to the caller.
     */
    public Optional<IUcProject> getWorkspaceProjectContext(final IUcWorkspace loadedWorkspace,
                                                               final IUcSdk sdk,
                                                               final IUcWorkspaceIncludedProject workspaceProject,
                                                               final ICliOutput feedback,
                                                               final SltSdkFeatures sltFeatures,
                                                               final boolean failOnWarnings,
                                                               final boolean force) {
        Optional<ProjectContainer> container = loadWorkspaceProjectResults(loadedWorkspace, sdk,
                workspaceProject, feedback, sltFeatures, failOnWarnings, force)
                .mapError(e -> feedback.unifiedLogger().userError("Failed to load project: " + e, null));
        return container.map(ProjectContainer::project);
    }

    public Result<ProjectContainer, ? extends UcException> loadWorkspaceProjectResults(
                                                                 final IUcWorkspace loadedWorkspace,
                                                                 final IUcSdk sdk,
                                                                 final IUcWorkspaceIncludedProject workspaceProject,
                                                                 final ICliOutput feedback,
                                                                 final SltSdkFeatures sltFeatures,
                                                                 final boolean failOnWarnings,
                                                                 final boolean force) {
        // Builds the context through the same registry that parsed the workspace, keyed by the
        // included project's id. It asks for any existing context to be replaced and logs through
        // the command's unified logger.
        Result<IUcContext, IContextCreationIssue> contextResult = cliWorkspaceRegistry.request(loadedWorkspace,
                workspaceProject.id(), sdk)
                .setLogger(feedback.unifiedLogger())
                .replaceIfExisting(true)
                .findOrCreate();
        if (!contextResult.isOK()) {
            // On failure there is no OK value, so the cast only retypes the result. The creation
            // issue is wrapped in a UcException with code -4.
            return contextResult.mapResult(ProjectContainer.class::cast)
                    .transformError(e -> new UcException("Failed to load context: " + e, -4));
        }
        // A successful context is turned into a project container by CliProject; the fixed false
        // again fills a slot callers cannot set.
        return projectExplicit.loadProjectFromContext(contextResult.okValue(), sltFeatures, failOnWarnings, false, force, feedback);
    }
}
