/*
 * Implements the picocli `workspace-examine` subcommand, which loads a workspace and prints its
 * details to standard output. It prints the workspace name, id and optional post-build script
 * profile, then each included project's id and file, and, when that project's context loads, its
 * description, author, quality and filters. call() first gets the output channels from the parent
 * command and the SDK, then checks that a workspace was given, loads it, and walks its projects.
 * The exit code is -8 for invalid parameters, the load error's own code if the workspace fails to
 * load, -3 if any project fails to load, and 0 otherwise.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IPostBuildScript;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectOrWorkspace;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.ParentCommand;

/**
 * This command examines the workspace information. This can be useful to dump workspace
 * data in an easily parsable form.
 *
 */
@Command(name="workspace-examine", description="Prints out workspace information from a successfully-loaded workspace.")
public final class UcCliWorkspaceExamine implements Callable<Integer> {

	/**
	 * picocli fills these mixins before call() runs, and call() needs cliConfig set so that
	 * root.feedback can build the output channels.
	 */
	@Mixin private BaseOptions cliConfig;

	@Mixin private CliProjectOrWorkspace workspaceBase;

	@Mixin private CliSdk sdkBase;

	@Mixin private CliSlcSdk ptcSdkBase;

	@Mixin private CliForce force;

	/**
	 * picocli injects the enclosing command here, and it is used only to obtain the output
	 * channels.
	 */
	@ParentCommand private CliRoot root;

	@Override
	public Integer call() throws Exception {

		ICliOutput feedback = root.feedback(cliConfig);
		// The SDK is loaded before the parameter check, so with no SDK the command ends with
		// SdkRequiredException even when the workspace parameters are also invalid.
		IUcSdk sdk = getSdk(feedback);
		if (!workspaceBase.isWorkspaceOperation()) {
			feedback.out().println("Invalid parameters for workspace-examine.");
			return -8;
		}

		// On failure the Result holds a UcException, whose exitCode becomes the command's return
		// value.
		Result<IUcWorkspace, ? extends UcException> workspace = workspaceBase
				.loadWorkspace(sdk, feedback, null, force.forceOperations());

		if (!workspace.isOK()) {
			feedback.err().println("Failed to examine workspace " + workspaceBase.workspaceLocation());
            return workspace.error().exitCode();
		}
		IUcWorkspace loadedWorkspace = workspace.okValue();

		feedback.out().println("workspace name: " + loadedWorkspace.name());
        feedback.out().println("workspace id: " + loadedWorkspace.id());

        Optional<IPostBuildScript> postBuildScript = loadedWorkspace.postBuildScript();
        if (postBuildScript.isPresent()) {
            feedback.out().println("workspace post build script: " + postBuildScript.get().profileName());
        }

        // A failed project only sets this flag, so the loop still lists every project and the
        // failure shows up only in the final exit code.
        boolean error = false;

		feedback.out().println("workspace included projects:");
		for (IUcWorkspaceIncludedProject project : loadedWorkspace.projects()) {
			// The SDK feature set is rebuilt from the SDK mixin on each pass of the loop.
			Optional<IUcProject> ucProject = workspaceBase
					.getWorkspaceProjectContext(loadedWorkspace, sdk, project, feedback,
							SltSdkFeatures.fromMixin(sdkBase,feedback),
							false, force.forceOperations());

			feedback.out().println("\tproject id: " + project.id());
			feedback.out().println("\tproject file: " + project.projectFile());

			if (ucProject.isPresent()) {
                feedback.out().println("\tproject description: " + ucProject.get().description());
                feedback.out().println("\tproject author: " + ucProject.get().author());
                feedback.out().println("\tproject quality: " + ucProject.get().quality());
                feedback.out().println("\tproject filters: " + ucProject.get().projectFilters().toString());
			} else {
			    // A project that fails to load still has its id and file printed above this
			    // marker.
			    feedback.out().println("\t--Failed to completely load the UC Project--");
			    error = true;
            }
			feedback.out().println();
		}
		// For example, with three included projects of which one fails to load, all three blocks
		// are printed and the result is -3.
		return error ? -3 : 0;
	}

	/**
	 * The SDK is loaded through the SLC SDK mixin with SDK warnings suppressed, and an empty
	 * result throws SdkRequiredException out of call().
	 */
	private IUcSdk getSdk(final ICliOutput feedback) {
		return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
				.orElseThrow(SdkRequiredException::new);
	}

}
