/*
 * Picocli mixin that accepts either a workspace or a project as the first positional parameter,
 * classified by its .slcw or .slcp suffix. It can also take the explicit options of the embedded
 * CliProjectOrWorkspace. Each load method picks its location in priority order: the explicit
 * option first, then a positional with the matching suffix, otherwise null. It records the choice
 * in a field and delegates to the explicit mixin. loadWorkspace fills finalWorkspaceLocation and
 * loadProjectContainer fills finalProjectLocation, so the matching getters return null until the
 * corresponding load has run. The workspace project methods pass straight through to the explicit
 * mixin.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.uc.cli.internal.command.exception.WorkspaceRequiredException;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import picocli.CommandLine;

/**
 * Implicit version. Use project file or folder without the -p option,
 * as it is plucked from parameters.
 */
public class CliProjectOrWorkspaceImplicit {
    /**
     * Compared with endsWith, so the check is case-sensitive: "ws.SLCW" is not treated as a
     * workspace.
     */
    private static final String WORKSPACE_FILE_EXTENSION = ".slcw";
    private static final String PROJECT_FILE_EXTENSION = ".slcp";

    /**
     * Embedded explicit mixin that supplies the -w, -pids and project options and performs all
     * loading.
     */
    @CommandLine.Mixin
    CliProjectOrWorkspace projectOrWorkspaceExplicit;

    // This is only used to differentiate between multiple
    // positional parameters versus the explicit version
    // via required arg via -p--project
    // If there is one parameter specified and it is empty,
    // this is NOT implicit mode, but rather explicit mode.
    @CommandLine.Parameters
    List<String> optionalParams = new ArrayList<>();

    /**
     * Set by loadWorkspace and read by workspaceLocation(); null before that call.
     */
    private String finalWorkspaceLocation; // Set when the workspace is loaded
    /**
     * Set by loadProjectContainer; null before that call, or when no source names a project.
     */
    private String finalProjectLocation;

    /**
     * Built without picocli, so optionalParams is empty and only the explicit values passed to the
     * inner mixin take effect.
     */
    public static CliProjectOrWorkspaceImplicit createDirectly(final String metadata,
                                                               final CliWithinWithout withinWithout,
                                                               final boolean isWorkspace,
                                                               final CliExternalTools extTools) {
        CliProjectOrWorkspaceImplicit newMixin = new CliProjectOrWorkspaceImplicit();
        newMixin.projectOrWorkspaceExplicit = CliProjectOrWorkspace.createDirectly(metadata, withinWithout, isWorkspace, extTools);
        return newMixin;
    }

    public String workspaceLocation() {
        return finalWorkspaceLocation;
    }

    /**
     * Comes only from the -pids option; positional parameters never supply project ids.
     */
    public List<String> projectIdsInWorkspace() {
        return projectOrWorkspaceExplicit.projectIdsInWorkspace();
    }

    public String projectLocation() {
        return finalProjectLocation;
    }

    public String destination() {
        return projectOrWorkspaceExplicit.destination();
    }

    public CliExternalTools extTools() {
        return projectOrWorkspaceExplicit.extTools();
    }

    /**
     * Example: no -w and positional "app.slcw" gives true; positional "app.slcp" alone gives
     * false.
     */
    public boolean isWorkspaceOperation() {
        return projectOrWorkspaceExplicit.isWorkspaceOperation() || optionalParamIsWorkspace();
    }

    private boolean optionalParamIsWorkspace() {
        String optionalParam = optionalParamOrNull();
        if (optionalParam == null) {
            return false;
        }
        return optionalParam.endsWith(WORKSPACE_FILE_EXTENSION);
    }

    private boolean optionalParamIsProjectFile() {
        String optionalParam = optionalParamOrNull();
        if (optionalParam == null) {
            return false;
        }
        return optionalParam.endsWith(PROJECT_FILE_EXTENSION);
    }

    /**
     * Only the first positional parameter is classified or used; later ones are ignored.
     */
    private String optionalParamOrNull() {
        return !optionalParams.isEmpty() ? optionalParams.get(0) : null;
    }

    /**
     * Defaults failOnWarnings to false.
     */
    public Optional<ProjectContainer> loadProjectContainer(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDestination,
                                                           final boolean required,
                                                           final boolean force) {
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDestination, required, false, force);
    }

    /**
     * Load the project container.
     */
    public Optional<ProjectContainer> loadProjectContainer(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDestination,
                                                           final boolean required,
                                                           final boolean failOnWarnings,
                                                           final boolean force) {
        // Defaults allowMissingComponents to true.
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDestination,
                required, failOnWarnings, true, force);
    }

    /**
     * Load the project container.
     */
    public Optional<ProjectContainer> loadProjectContainer(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDestination,
                                                           final boolean required,
                                                           final boolean failOnWarnings,
                                                           final boolean allowMissingComponents,
                                                           final boolean force) {
        // The notice is printed only when the positional is a .slcp file. With -p set and
        // positional "ws.slcw" there is no conflict, because that positional names a workspace.
        String projectLocation = projectOrWorkspaceExplicit.projectLocation();
        if ((projectLocation != null && !optionalParams.isEmpty()) && optionalParamIsProjectFile()) {
            feedback.out().println("Do not supply a project location as both a positional " +
                    "parameter and an option. Using " + projectLocation + " for this run.");
        }

        // In priority order
        if (projectLocation != null) {
            finalProjectLocation = projectLocation;
        } else if (optionalParamIsProjectFile()) {
            finalProjectLocation = optionalParamOrNull();
        } else {
            // A positional that is a folder or a .slcw file leaves the project location null; no
            // project is taken from it.
            finalProjectLocation = null;
        }

        // No ignoreWarnings is forwarded, so the explicit mixin's shorter overload is used.
        return projectOrWorkspaceExplicit.loadProjectContainerWithLocation(finalProjectLocation, sdk, feedback,
                sltFeatures, forceReasonableGenDestination, required, failOnWarnings, allowMissingComponents, force);
    }

    /**
     * Picks the workspace location, stores it for workspaceLocation(), and hands it to the
     * explicit mixin for loading and warning checks.
     */
    public Result<IUcWorkspace, ? extends UcException> loadWorkspace(final IUcSdk sdk,
                                                                     final ICliOutput feedback,
                                                                     final boolean force) {
        String workspaceLocation = projectOrWorkspaceExplicit.workspaceLocation();
        if (workspaceLocation == null && optionalParams.isEmpty()) {
            // Thrown rather than returned as an error result, and only when there is neither a -w
            // value nor any positional parameter.
            throw new WorkspaceRequiredException();
        }

        // Notice only when the positional really is a .slcw file; -w still wins.
        if ((workspaceLocation != null && !optionalParams.isEmpty()) && optionalParamIsWorkspace()) {
            feedback.out().println("Do not supply a workspace location as both a positional " +
                    "parameter and an option. Using " + workspaceLocation + " for this run.");
        }

        // In priority order
        if (workspaceLocation != null) {
            finalWorkspaceLocation = workspaceLocation;
        } else if (optionalParamIsWorkspace()) {
            finalWorkspaceLocation = optionalParamOrNull();
        } else {
            // Example: no -w and positional "proj.slcp" gives null here. The explicit loader then
            // falls back to its own -w value, which is also null in this case.
            finalWorkspaceLocation = null;
        }

        return projectOrWorkspaceExplicit.loadWorkspace(sdk, feedback, finalWorkspaceLocation, force);
    }

    /**
     * Optional form: failures are logged by the explicit mixin rather than returned.
     */
    public Optional<IUcProject> loadWorkspaceProject(final IUcWorkspace workspace,
                                                         final IUcSdk sdk,
                                                         final IUcWorkspaceIncludedProject workspaceProject,
                                                         final ICliOutput feedback,
                                                         final SltSdkFeatures sltFeatures,
                                                         final boolean failOnWarnings,
                                                         final boolean force) {
        return projectOrWorkspaceExplicit.getWorkspaceProjectContext(workspace, sdk, workspaceProject, feedback, sltFeatures, failOnWarnings, force);
    }

    /**
     * Result form that keeps the error for the caller instead of logging it.
     */
    public Result<ProjectContainer, ? extends UcException> loadWorkspaceProjectResults(final IUcWorkspace loadedWorkspace,
                                                                        final IUcSdk sdk,
                                                                        final IUcWorkspaceIncludedProject workspaceProject,
                                                                        final ICliOutput feedback,
                                                                        final SltSdkFeatures sltFeatures,
                                                                        final boolean failOnWarnings,
                                                                        final boolean force) {
        return projectOrWorkspaceExplicit.loadWorkspaceProjectResults(loadedWorkspace, sdk, workspaceProject, feedback,
                sltFeatures, failOnWarnings, force);
    }
}
