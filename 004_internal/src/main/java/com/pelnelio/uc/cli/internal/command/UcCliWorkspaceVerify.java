/*
 * Implements the picocli `verify` command, which loads a workspace and runs three checks on it:
 * every included project loads, the workspace warnings validator reports nothing, and no project
 * imports a later-listed project that exports libraries. There are two entry points, call() from
 * the command line and the static runWorkspaceVerificationExternal for callers that build the
 * workspace options directly. Both go through the static doWorkspaceVerification, which returns
 * the load error's exit code, 0 when every check passes, or -1 otherwise. All issues are printed
 * to feedback.out.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.model.ISharedExport;
import com.pelnelio.ss.framework.uc.core.api.model.ISharedImport;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcw.SlcwWarningsValidator;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExternalTools;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectOrWorkspaceImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliWithinWithout;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.ParentCommand;

/**
 * This command loads a workspace to verify its validity.
 *
 */
@Command(name="verify", description="Reads the given workspace in and checks its integrity.")
public final class UcCliWorkspaceVerify implements Callable<Integer> {

	@Mixin private CliProjectOrWorkspaceImplicit projectOrWorkspaceBase;

	@Mixin private CliSdk sdkBase;

	@Mixin private CliSlcSdk ptcSdkBase;

	@Mixin private BaseOptions cliConfig;

	@Mixin private CliForce force;

	@ParentCommand private CliRoot root;

    /**
     * The first format takes a project id; the second takes the imported project id and then the
     * importing project's id.
     */
    private static final String PROJECT_LOAD_ERROR = "Failed to load the project context for project %s";

    private static final String IMPORTED_PROJECT_NOT_IN_WORKSPACE_ERROR =
            "Failed to find the imported project with id %s inside the workspace for project %s";

	@Override
	public Integer call() throws Exception {

		ICliOutput feedback = root.feedback(cliConfig);
		IUcSdk sdk = getSdk(feedback);
		// This case returns -1, the same code as a failed verification.
		if (!projectOrWorkspaceBase.isWorkspaceOperation()) {
			feedback.out().println("Invalid parameters provided for the verify command. Please provide a -w/--workspace file.");
			return -1;
		}

		return doWorkspaceVerification(projectOrWorkspaceBase, sdk, SltSdkFeatures.fromMixin(sdkBase,feedback),
				force.forceOperations(),feedback);
	}

	/**
	 * Builds the workspace options straight from the path, the within/without selection and the
	 * external tools, and always runs with force set to true, whereas call() takes the force
	 * setting from its mixin.
	 */
	public static Integer runWorkspaceVerificationExternal(final IUcSdk sdk,
	                                                       final String workspacePath,
														   final CliWithinWithout withinWithout,
														   final CliExternalTools extTools,
														   final SltSdkFeatures sltFeatures,
														   final ICliOutput feedback) {
		CliProjectOrWorkspaceImplicit cliCommands =
				CliProjectOrWorkspaceImplicit.createDirectly(workspacePath, withinWithout, true, extTools);

		return doWorkspaceVerification(cliCommands, sdk, sltFeatures, true, feedback);
	}

	private static Integer doWorkspaceVerification(final CliProjectOrWorkspaceImplicit projectOrWorkspaceBase,
	                                               final IUcSdk sdk,
	                                               final SltSdkFeatures sltFeatures,
	                                               final boolean force,
	                                               final ICliOutput feedback) {
		// If the workspace fails to load, its error's exit code is returned and none of the three
		// checks run.
		Result<IUcWorkspace, ? extends UcException> workspace =
				projectOrWorkspaceBase.loadWorkspace(sdk, feedback, force);

		if (!workspace.isOK()) {
            return workspace.error().exitCode();
		}

		boolean validWorkspace =
				doWorkspaceVerification(projectOrWorkspaceBase, workspace.okValue(), sdk, sltFeatures, force, feedback);

		if (validWorkspace) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * A missing SDK makes loadPtcSdk return empty, which throws SdkRequiredException; SDK warnings
	 * are not shown.
	 */
	public IUcSdk getSdk(final ICliOutput feedback) {
		return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
				.orElseThrow(SdkRequiredException::new);
	}

	/**
	 * @return True if the workspace is valid, false  otherwise.
	 */
	private static boolean doWorkspaceVerification(final CliProjectOrWorkspaceImplicit projectOrWorkspaceBase,
	                                               final IUcWorkspace workspace,
												   final IUcSdk sdk,
	                                               final SltSdkFeatures features,
	                                               final boolean force,
	                                               final ICliOutput feedback) {
		// Each later check is written as `check(...) && isValid` so that it is always called; a
		// failed earlier check does not short-circuit it, and every check prints its issues.
		boolean isValid =
				verifyProjectsLoadWithoutWarnings(projectOrWorkspaceBase, workspace, sdk, features, force, feedback);

		isValid = verifySlcwWarnings(workspace, feedback) && isValid;

		isValid =
				verifyInvalidCyclicDependencies(projectOrWorkspaceBase,
						workspace, sdk, features, force, feedback) && isValid;

		return isValid;
	}

	/**
	 * @return True if the workspace has no warnings, false otherwise.
	 */
	private static boolean verifyProjectsLoadWithoutWarnings(final CliProjectOrWorkspaceImplicit projectOrWorkspaceBase,
															 final IUcWorkspace workspace,
															 final IUcSdk sdk,
															 final SltSdkFeatures sltFeatures,
															 final boolean forceOperations,
															 final ICliOutput feedback) {

		ImmutableList<IUcWorkspaceIncludedProject> projects = workspace.projects();

		boolean isError = false;

		// Each project that fails to load is reported and makes the result false, but the loop
		// goes on so that all failures are listed.
		for (IUcWorkspaceIncludedProject project : projects) {
			Optional<IUcProject> ucProjectOptional = projectOrWorkspaceBase.loadWorkspaceProject(workspace, sdk, project,
					feedback, sltFeatures, true, forceOperations);

			if (!ucProjectOptional.isPresent()) {
				feedback.out().println("Workspace Issue: project '" + project.projectFile() + "' could not be loaded");
				isError = true;
			}
		}

		return !isError;
	}

	private static boolean verifySlcwWarnings(final IUcWorkspace workspace, final ICliOutput feedback) {
		// Each parse issue is printed as " - " plus its message under a single heading, and any
		// issue at all makes this check fail.
		List<ParseIssue> warnings = SlcwWarningsValidator.validateSlcw(workspace);

		if (warnings.isEmpty()) {
			return true;
		}

		feedback.out().println("Workspace Warnings:");

		warnings.stream()
				.map(p -> " - " + p.message())
				.forEach(feedback.outPrintln());

		return false;
	}

	private static boolean verifyInvalidCyclicDependencies(final CliProjectOrWorkspaceImplicit projectOrWorkspaceBase,
														   final IUcWorkspace workspace,
														   final IUcSdk sdk,
														   final SltSdkFeatures sltFeatures,
														   final boolean force,
														   final ICliOutput feedback) {
		boolean allValid = true;

		ImmutableList<IUcWorkspaceIncludedProject> projects = workspace.projects();

		// index tracks the current project's position in projects, so that subList(index + 1, ...)
		// holds exactly the projects listed after it, and it has to advance on every path,
		// including the continue below.
		int index = 0;

		for (IUcWorkspaceIncludedProject project : projects) {
			Optional<IUcProject> ucProjectOptional = projectOrWorkspaceBase.loadWorkspaceProject(workspace, sdk, project,
					feedback, sltFeatures, false, force);

			// A project that cannot be loaded here is reported by id, counts as invalid, and is
			// skipped without its imports being checked.
			if (ucProjectOptional.isEmpty()) {
				feedback.out().println(String.format(PROJECT_LOAD_ERROR, project.id()));
				allValid = false;
				index++;
				continue;
			}

			IUcProject ucProject = ucProjectOptional.get();

			ISharedImport ucProjectImports = ucProject.imports();

			ImmutableList<String> importedProjectIds = ucProjectImports.workspaceProjects();

			if (!importedProjectIds.isEmpty()) {

				for (String importedProjId : importedProjectIds) {
					// For example, with projects [A, B, C] and A at index 0, laterProjects is [B,
					// C]; if A imports C, C is checked for exported libraries, while imports of
					// projects listed earlier are never examined.
					ImmutableList<IUcWorkspaceIncludedProject> laterProjects = projects.subList(index + 1, projects.size());

					if (foundProjIdInProjects(importedProjId, laterProjects)) { // If we've found an imported project in the list it must come after the project which imports it.
						// A true result means an issue was found and printed; every offending
						// import is reported, not only the first.
						if (laterImportedProjectContainsExportLibOrError(projectOrWorkspaceBase, feedback,
								sdk, workspace, project, importedProjId, sltFeatures, force)) {
							allValid = false;
						}
					}
				}
			}
			index++;
		}
		return allValid;
	}

	/**
	 * Returns true, after printing a message, when the imported id is not found by projectById,
	 * when the imported project fails to load, or when it exports at least one library. It returns
	 * false only when the project loads and exports no libraries.
	 */
	private static boolean laterImportedProjectContainsExportLibOrError(final CliProjectOrWorkspaceImplicit projectOrWorkspaceBase,
																		final ICliOutput feedback,
																		final IUcSdk sdk,
																		final IUcWorkspace workspace,
																		final IUcWorkspaceIncludedProject project,
																		final String importedProjId,
	                                                                    final SltSdkFeatures sltFeatures,
	                                                                    final boolean force) {
		Optional<IUcWorkspaceIncludedProject> importedProject = workspace.projectById(importedProjId);

		if (importedProject.isEmpty()) {
			feedback.out().println(String.format(IMPORTED_PROJECT_NOT_IN_WORKSPACE_ERROR, importedProjId, project.id()));
			return true;
		}

		Optional<IUcProject> importedUcProjectOptional =
				projectOrWorkspaceBase.loadWorkspaceProject(workspace, sdk, importedProject.get(), feedback, sltFeatures, false, force);

		if (importedUcProjectOptional.isEmpty()) {
			feedback.out().println(String.format(PROJECT_LOAD_ERROR, importedProjId));
			return true;
		}

		ISharedExport exports = importedUcProjectOptional.get().exports();
		if (!exports.libraries().isEmpty()) {
			feedback.out().println("Workspace Issue: If two projects depend on each other, and one exports a library, the one exporting the library must come first in this list of projects.");
			// For an importing project A and an exported-library project B this prints "B must
			// come before A in this workspace file." followed by a blank line from the trailing
			// newline.
			feedback.out().println(importedProjId + " must come before " + project.id() + " in this workspace file.\n");
			return true;

		}
		return false;
	}

	/**
	 * This is a linear scan comparing ids with equals, so projIdToFind must not be null, and an
	 * empty list returns false.
	 */
	private static boolean foundProjIdInProjects(final String projIdToFind,
												 final ImmutableList<IUcWorkspaceIncludedProject> projects) {
		for (IUcWorkspaceIncludedProject project : projects) {
			if (projIdToFind.equals(project.id())) {
				return true;
			}
		}

		return false;
	}

}
