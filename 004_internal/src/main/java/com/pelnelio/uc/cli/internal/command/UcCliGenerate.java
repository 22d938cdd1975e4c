/*
 * Runs the "generate" command for either a single project or a workspace. The SDK is loaded first
 * and extra arguments are then checked. A single project is handed straight to CliGenerate, while
 * a workspace is loaded and made mutable, optionally redirected to a new generation directory, and
 * narrowed to the requested project ids or all its projects. Those projects are then generated
 * together with the workspace file's parent folder, and failures come back as exit codes or
 * UcException codes.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliGenerate;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectOrWorkspaceImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "generate",
        description = "Generate a single project or workspace with specified projects based on an 'sdk' location " +
                "and 'proj' project file/folder location.")
public final class UcCliGenerate implements Callable<Integer> {
    @CommandLine.Mixin
    private CliGenerate cliGenerate;

    @CommandLine.Mixin
    private CliProjectOrWorkspaceImplicit projectOrWorkspaceBase;

    @CommandLine.Mixin
    private CliSdk sdkBase;

    @CommandLine.Mixin
    private CliSlcSdk ptcSdkBase;

    @CommandLine.Mixin
    private CliForce force;

    @CommandLine.ParentCommand
    private CliRoot root;


    @Override
    public Integer call() throws Exception {
        ICliOutput feedback = root.feedback(cliGenerate.getCliConfig());
        // The SDK is loaded before argument validation, so a missing SDK raises
        // SdkRequiredException even when the extra arguments are also invalid.
        IUcSdk sdk = getSdk(feedback);
        if (!cliGenerate.validateExtraArgs(root)) {
            // Invalid extra arguments end the command with exit code -1 before any generation
            // starts.
            return -1;
        }
        boolean isWorkspaceOperation = projectOrWorkspaceBase.isWorkspaceOperation();
        SltSdkFeatures sltFeatures = SltSdkFeatures.fromMixin(sdkBase, feedback);
        if (isWorkspaceOperation) {
            return runWorkspaceGeneration(sdk, feedback, sltFeatures);
        } else {
            return cliGenerate
                    .runProjectGenerationNoWorkspace(projectOrWorkspaceBase, sdk, feedback, sltFeatures, force.forceOperations());
        }
    }

    public IUcSdk getSdk(ICliOutput feedback) {
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                .orElseThrow(SdkRequiredException::new);
    }

    private Integer runWorkspaceGeneration(IUcSdk sdk, ICliOutput feedback, SltSdkFeatures sltFeatures) {
        // A load failure is returned as the error's own exit code rather than thrown.
        Result<IUcWorkspace, ? extends UcException> workspace = projectOrWorkspaceBase.loadWorkspace(sdk, feedback, force.forceOperations());
        if (!workspace.isOK()) {
            return workspace.error().exitCode();
        }
        // Generation needs the mutable view, and a workspace without one fails with code -5.
        IUcWorkspaceMutable loadedWorkspace = workspace.okValue()
                .mutable()
                .orElseThrow(() -> new UcException("Failed to load mutable workspace.", -5));
        String dest = projectOrWorkspaceBase.destination();
        // Only a non-empty destination replaces the workspace's generation directory; the path is
        // resolved through feedback first.
        if (!TextUtils.isEmpty(dest)) {
            loadedWorkspace.mutable().ifPresent(mutableWorkspace -> {
                mutableWorkspace.setGenerationDirectory(feedback.resolve(dest));
            });
        }
        List<String> projectIds = projectOrWorkspaceBase.projectIdsInWorkspace();
        List<IUcWorkspaceIncludedProject> projectsToGenerate = new ArrayList<>();
        // A null id list selects every project in the workspace, while a listed id the workspace
        // lacks fails with code -6.
        if (projectIds != null) {
            for (String projectId : projectIds) {
                IUcWorkspaceIncludedProject projInWorkspace = loadedWorkspace
                        .projectById(projectId)
                        .orElseThrow(() -> missingProjectException(projectId));
                projectsToGenerate.add(projInWorkspace);
            }
        } else {
            projectsToGenerate.addAll(loadedWorkspace.projects());
        }

        // The parent folder of the workspace file is passed to generation, so a workspace with no
        // backing file fails here with code -5.
        Path workspaceLocation = loadedWorkspace.backingFile()
                .orElseThrow(() -> new UcException("Missing workspace file path! This is likely an internal error.", -5));
        return cliGenerate.runProjectGenerationWithWorkspace(projectOrWorkspaceBase,
                loadedWorkspace,
                sdk,
                projectsToGenerate,
                workspaceLocation.getParent(),
                projectOrWorkspaceBase.destination(),
                feedback,
                sltFeatures,
                force.forceOperations());
    }

    /**
     * Builds the code -6 failure naming the workspace location, with a null id described as "all
     * projects".
     */
    private UcException missingProjectException(String projectId) {
        String msg = projectId == null ? "all projects" : "project '" + projectId + "'";
        return new UcException("Failed to load " + msg + " from workspace at " +
                projectOrWorkspaceBase.workspaceLocation(), -6);
    }
}
