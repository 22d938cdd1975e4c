/*
 * Picocli mixin that lets a command name its project either through the options of the embedded
 * CliProject or as the first positional parameter. A project is loaded in two steps: a load call
 * picks the location, with the explicit option taking priority over the positional one, and stores
 * it in finalProjectLocation. The chain of loadProjectContainer overloads then hands that location
 * to CliProject, which does the actual loading. The shorter overloads fill the missing flags with
 * fixed defaults before reaching the nine-argument version. The projectLocation() getter therefore
 * only reports a value after one of the load methods has run.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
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
public class CliProjectImplicit {

    /**
     * Embedded CliProject whose options picocli merges into the command; destination, components
     * and the actual loading are all delegated to it.
     */
    @CommandLine.Mixin
    CliProject projectExplicit;

    // This is only used to differentiate between multiple
    // positional parameters versus the explicit version
    // via required arg via -p--project
    // If there is one parameter specified and it is empty,
    // this is NOT implicit mode, but rather explicit mode.
    @CommandLine.Parameters
    List<String> optionalParams = new ArrayList<>();

    /**
     * Stays null until a load call runs, so projectLocation() returns null before that point.
     */
    private String finalProjectLocation; // Set when the project container is loaded

    /**
     * Builds the mixin without picocli parsing, so optionalParams stays empty and only the
     * explicit projectLocation passed here can select the project.
     */
    public static CliProjectImplicit createDirectly(final String projectLocation,
                                                    final CliWithinWithout withinWithout,
                                                    final CliExternalTools extTools) {
        CliProjectImplicit projectCli = new CliProjectImplicit();
        projectCli.projectExplicit = CliProject.createDirectly(projectLocation, withinWithout, extTools);
        return projectCli;
    }

    public String destination() {
        return projectExplicit.destination();
    }

    /**
     * Returns the resolved location, not the raw option value, so it reflects whichever source the
     * last load call chose.
     */
    public String projectLocation() {
        return finalProjectLocation;
    }

    public List<String> withinComponents() {
        return projectExplicit.withinComponents();
    }

    /**
     * Unwraps the container to its project; failOnWarnings defaults to false through the overload
     * chain.
     */
    public Optional<IUcProjectMutable> loadProject(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDirectory,
                                                           final boolean required,
                                                           final boolean force) {
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDirectory, required, force).map(ProjectContainer::project);
    }

    /**
     * Same as the shorter loadProject, but lets the caller set failOnWarnings.
     */
    public Optional<IUcProjectMutable> loadProject(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDirectory,
                                                           final boolean required,
                                                           final boolean failOnWarnings,
                                                           final boolean force) {
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDirectory, required, failOnWarnings, force).map(ProjectContainer::project);
    }

    /**
     * Load the project container.
     */
    public Optional<ProjectContainer> loadProjectContainer(final IUcSdkContent sdk,
                                                           final ICliOutput feedback,
                                                           final SltSdkFeatures sltFeatures,
                                                           final boolean forceReasonableGenDestination,
                                                           final boolean required,
                                                           final boolean force) {
        // Defaults failOnWarnings to false.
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
        // Defaults allowMissingComponents to true, so missing components are tolerated unless a
        // caller asks otherwise.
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
        // Defaults ignoreWarnings to false; every shorter overload ends up here.
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDestination,
                required, failOnWarnings, allowMissingComponents, force, false);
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
                                                           final boolean force,
                                                           final boolean ignoreWarnings) {
        // Value of the explicit option on the embedded CliProject, or null when the option was not
        // given.
        String projectLocation = projectExplicit.projectLocation();
        // Both sources being set is not an error: a notice goes to normal output and the run
        // continues with the option's value.
        if (projectLocation != null && !optionalParams.isEmpty()) {
            feedback.out().println("Do not supply a project location as both a positional " +
                    "parameter and an option. Using " + projectLocation + " for this run.");
        }
        // Example: with no option and positionals ["app.slcp", "extra"], the location becomes
        // "app.slcp"; with the option set to "x", it becomes "x" and the positionals are ignored.
        finalProjectLocation = (projectLocation != null) ? projectLocation : optionalParamOrNull();

        // Passes the resolved location explicitly, so CliProject loads from it instead of
        // rereading its own option. The fixed false occupies a slot this class never exposes to
        // callers.
        return projectExplicit.loadProjectContainerWithLocation(finalProjectLocation, sdk, feedback, sltFeatures,
                forceReasonableGenDestination, required, failOnWarnings, allowMissingComponents, false, force, ignoreWarnings);
    }

    /**
     * Only the first positional parameter is used; any further ones are silently ignored.
     */
    private String optionalParamOrNull() {
        return !optionalParams.isEmpty() ? optionalParams.get(0) : null;
    }
}
