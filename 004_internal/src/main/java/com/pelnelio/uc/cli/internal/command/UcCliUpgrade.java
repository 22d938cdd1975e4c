/*
 * Implements the picocli "upgrade" subcommand. call loads the SDK and then the project through the
 * mixins, and runUpgrade runs the upgrader in memory and checks every rule result against a set of
 * disallowed statuses. The mutually exclusive --verified and --force-upgrade flags shrink that set
 * and also decide how each result is coloured. Changes are committed only when no disallowed
 * status appears, at least one result is not NOTHING, and --dry-run is absent. The exit codes are
 * 0 for success, -3 for a project that was never generated, -14 for a halted upgrade or one with
 * nothing to do, and -1 for an IOException.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.api.upgrade.IProjectUpgraderSettings;
import com.pelnelio.ss.framework.uc.core.api.upgrade.IUpgradeCatalyst;
import com.pelnelio.ss.framework.uc.core.api.upgrade.ProjectUpgrader;
import com.pelnelio.ss.framework.uc.core.api.upgrade.ProjectUpgraderSettingsBuilder;
import com.pelnelio.ss.framework.uc.core.api.upgrade.UcUpgradeResult;
import com.pelnelio.uc.cli.internal.command.exception.ProjectRequiredException;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.command.type.SdkSemanticVersionType;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "upgrade", description = "Upgrade a project that was created with an older sdk")
public final class UcCliUpgrade implements Callable<Integer> {
    @Mixin
    private BaseOptions cliConfig;
    @Mixin
    private CliSdk sdkBase;
    @Mixin
    private CliSlcSdk ptcSdkBase;
    @Mixin
    private CliExtensionMixin extensions;
    @Mixin
    private CliProjectImplicit projectBase;
    @Mixin
    private CliForce force;
    @ParentCommand
    private CliRoot root;

    /**
     * With exclusive=true and multiplicity 0..1, at most one of --verified and --force-upgrade can
     * be given. When neither is given, picocli leaves this field null, which is why verified() and
     * force() check for null.
     */
    @ArgGroup(multiplicity = "0..1", exclusive = true)
    AllowedSeverity allowedSeverity;
    @Option(names = "--dry-run", paramLabel = "DRY_RUN", description = "If present, indicates that no matter whether an upgrade would succeed or not, " +
            "all that happens is a summary is reported of all run upgrade rules, but the actual upgrade is never applied to the project.")
    private boolean dryRun;
    /**
     * Besides pinning the starting version, a non-null value lets a project with no config folder
     * pass the ungenerated check in runUpgrade.
     */
    @Option(names = "--source-sdk-version", paramLabel = "SOURCE_SDK_VERSION", converter = SdkSemanticVersionType.class, description = "Ignores the sdk " +
            "reference in the .slcp file and assumes a " +
            "compatible sdk reference of the given version. Effectively forces upgrade rules past a specific version to be run. This can be used by sdk authors for a " +
            "'first pass' upgraded sdk project.")
    private SdkSemanticVersion sourceSdkVersion;

    @Override
    public Integer call() throws Exception {
        ICliOutput feedback = root.feedback(cliConfig);
        // SDK load warnings are suppressed for this command. If no SDK can be loaded, the command
        // fails with SdkRequiredException before any project is read.
        IUcSdk sdk = ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);

        // The boolean flags go to the loader unchanged. An empty Optional, meaning no project was
        // loaded, becomes ProjectRequiredException, so runUpgrade always receives a project.
        return projectBase.loadProjectContainer(sdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), true, true, false, true, true, true)
                .map(ProjectContainer::project)
                .map(p -> runUpgrade(p, feedback, force.forceOperations()))
                .orElseThrow(ProjectRequiredException::new);
    }

    /**
     * Returns false when the AllowedSeverity group was not given on the command line.
     */
    private boolean verified() {
        if (allowedSeverity == null) {
            return false;
        }
        return allowedSeverity.verified;
    }

    /**
     * Reads --force-upgrade from the AllowedSeverity group, not the CliForce mixin value that call
     * passes in as the force parameter.
     */
    private boolean force() {
        if (allowedSeverity == null) {
            return false;
        }
        return allowedSeverity.force;
    }

    private Integer runUpgrade(IUcProject project, ICliOutput feedback, boolean force) {
        try {
            // Uses the location recorded by project parsing if there is one, and otherwise
            // resolves the CLI project location through feedback. The parent of that file becomes
            // the upgrade destination.
            Path projectFileLocation = project.parseStatus().parseLocation().orElse(feedback.resolve(projectBase.projectLocation()));
            Path destination = projectFileLocation.getParent();
            Path configFiles = project.context().projectState().configDirectory();

            // A missing config directory marks the project as never generated. Unless a source SDK
            // version was given, the command stops here with -3 and runs no rules.
            boolean isUngenerated = !Files.exists(configFiles);
            if (isUngenerated && sourceSdkVersion == null) {
                feedback.out().println("There is no generated 'config' folder at " + destination + " -- only projects already generated have need of upgrades.");
                return -3;
            }

            // first part: run through the steps, report the problems, save nothing
            EnumSet<UcUpgradeResult.Status> doNotWantStatuses = EnumSet.complementOf(EnumSet.of(UcUpgradeResult.Status.AUTOMATIC, UcUpgradeResult.Status.NOTHING));
            if (verified() || force()) {
                doNotWantStatuses.remove(UcUpgradeResult.Status.USER_VERIFICATION);
            }
            if (force()) {
                doNotWantStatuses.remove((UcUpgradeResult.Status.IMPOSSIBLE));
            }

            ProjectUpgraderSettingsBuilder settingsBuilder = IProjectUpgraderSettings.builder();
            if (sourceSdkVersion != null) {
                settingsBuilder.setExplicitSdkVersion(sourceSdkVersion);
            }
            Optional<IUcAdditionalFramework> requestedExtension = extensions.findExtension(feedback, project.ucFramework());
            // The list holds either no extension id or exactly the one extension the mixin found.
            List<IUcSdkExtensionId> requestedExtList = requestedExtension.map(IUcAdditionalFramework::extensionId).map(List::of).orElse(List.of());

            IProjectUpgraderSettings settings = settingsBuilder.build();

            // This catalyst instance is passed again to commitUpgradedProject below, so the commit
            // works with the same upgrade object that produced the results.
            IUpgradeCatalyst catalyst = IUpgradeCatalyst.forProject(project, projectFileLocation.getFileName().toString(), project.projectName());
            List<UcUpgradeResult> results = ProjectUpgrader.createUpgradedProject(project.context(), project.ucFramework(), requestedExtList, configFiles, destination,
                    catalyst, settings, feedback.unifiedLogger());
            // A single result with a disallowed status blocks the whole upgrade. Every result is
            // still printed so the user can see which rule caused the block.
            boolean haltUpgrade = results.stream().anyMatch(res -> doNotWantStatuses.contains(res.status()));
            if (haltUpgrade) {
                results.forEach(result -> renderResult(result, feedback));
                feedback.out().println("upgrade was cancelled because of invalid statuses.");
                return -14;
            }

            // The variable is reused with a new meaning: it is true when every result is NOTHING,
            // and also for an empty list, because allMatch on an empty stream is true. In either
            // case there is nothing to commit.
            haltUpgrade = results.stream().allMatch(res -> res.status() == UcUpgradeResult.Status.NOTHING);
            // Results are printed before the commit, dry-run or no-op decision, so all three paths
            // show the same report.
            results.forEach(result -> renderResult(result, feedback));
            if (!haltUpgrade) {
                if (!dryRun) {
                    // writeConfigs is false only when the config folder was missing, which reaches
                    // this point only when --source-sdk-version was given.
                    boolean writeConfigs = !isUngenerated;
                    ProjectUpgrader.commitUpgradedProject(project.context(), catalyst, projectFileLocation, writeConfigs);
                    // An IMPOSSIBLE result can only reach this point under --force-upgrade,
                    // because otherwise it would have halted the upgrade earlier.
                    boolean anyImpossible = results.stream().anyMatch(res -> res.status() == UcUpgradeResult.Status.IMPOSSIBLE);
                    if (!anyImpossible) {
                        feedback.out().println("Project has been upgraded.");
                    } else {
                        feedback.out().println("Despite issues, the project was requested to be upgraded.");
                    }
                    feedback.out().println("A full generation should be run to sync the generated content with the new SDK.");
                } else {
                    feedback.out().println("Project is otherwise upgradeable, but a dry run was requested. Nothing has been modified.");
                }
                // A dry run returns success as well, because the project would have been
                // upgradeable.
                return IApplication.EXIT_OK;
            }

            feedback.out().println("An upgrade was not performed.");
            // This returns the same -14 as a halted upgrade, so the exit code alone does not
            // separate "nothing to do" from "blocked".
            return -14;
        } catch (IOException e) {
            // After logging, control falls through to the final return of -1.
            feedback.unifiedLogger().userError("Cannot run upgrade due to " + e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Prints "description: message" for one result, coloured through the session only when
     * colouring is needed.
     */
    private void renderResult(UcUpgradeResult result, ICliOutput feedback) {
        CliColour resultColour = matchColour(result, feedback);
        String res = result.status().description() + ": " + result.message();
        feedback.out().println(feedback.session().colourIfNeeded(res, resultColour));
    }

    /**
     * The colour follows the halting rules. USER_VERIFICATION is yellow when allowed and red
     * otherwise, IMPOSSIBLE is red even under force, and an unmapped status logs an internal error
     * and is shown in magenta.
     */
    private CliColour matchColour(UcUpgradeResult result, ICliOutput feedback) {
        switch (result.status()) {
            case NOTHING:
            case AUTOMATIC:
                return CliColour.GREEN;
            case USER_VERIFICATION:
                if (verified() || force()) {
                    return CliColour.YELLOW;
                }
                return CliColour.RED;
            case IMPOSSIBLE:
                return CliColour.RED;
            default:
                feedback.unifiedLogger().internalError("No colour mapping for status " + result.status(), null);
                return CliColour.MAGENTA;
        }
    }

    /**
     * picocli creates this holder only when one of its options appears on the command line;
     * otherwise allowedSeverity stays null.
     */
    private static final class AllowedSeverity {
        @Option(names = "--verified", paramLabel = "VERIFIED", description = "If present, indicates an upgrade should follow through even if some upgrade rules " +
                "indicate they require user verification.")
        private boolean verified;
        @Option(names = "--force-upgrade", paramLabel = "FORCE", description = "If present, forces an upgrade regardless of any impossible or verification required results." +
                " Use with caution.")
        private boolean force;
    }
}
