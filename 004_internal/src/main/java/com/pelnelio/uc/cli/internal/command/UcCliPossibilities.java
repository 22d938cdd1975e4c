/*
 * Implements the "choices" command. It loads the SDK and then the project through the shared
 * mixins, runs API validation on the project, and splits the resulting issues into unfulfilled
 * ones and all others. Only the unfulfilled issues go to UcApiUtils.findChoices. It prints the
 * required APIs, then each issue with the component groups that could satisfy it. Missing APIs and
 * recommended groups are marked by colour or by a '*' suffix or prefix, depending on whether the
 * session uses colour. Every path through checkPossibilities returns EXIT_OK, while a missing SDK
 * or project ends the command with an exception.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.UnfulfilledIssue;
import com.pelnelio.uc.cli.internal.command.exception.ProjectRequiredException;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Through the {@link UcApiValidator}, it is possible to determine what a project needs. However, if one wants
 * to actually fix the project via the command line you'd have to look at the unfulfilled actions and then
 * manually craft a selection of components to compensate. That is what this can do.
 */
@CommandLine.Command(name = "choices", description = "Shows what components could be added to the project to satisfy outstanding " +
	"dependencies. Marks which choices, if any, are considered recommended.")
public class UcCliPossibilities implements Callable<Integer> {

	@CommandLine.Mixin
	private BaseOptions cliConfig;

	@CommandLine.Mixin
	private CliSdk sdkBase;

	@CommandLine.Mixin
	private CliSlcSdk ptcSdkBase;

	@CommandLine.Mixin
	private CliProjectImplicit projectBase;

	@CommandLine.Mixin
	private CliForce force;

	@CommandLine.ParentCommand
	private CliRoot root;

	/**
	 * Bounds the number of fixes printed for each issue, not across all issues; zero or a negative
	 * value disables the limit in checkPossibilities.
	 */
	@CommandLine.Option(names = {"-max", "--max"}, description = {"Maximum number of choices to show. By default this is ${DEFAULT-VALUE}. Set to 0 or " +
		"negative values to impose no limit."}, defaultValue = "20", paramLabel = "NUMBER_OF_CHOICES")
	private int max;

	@Override
	public Integer call() {
		var feedback = root.feedback(cliConfig);

		// Warnings are suppressed while the SDK loads; an empty result aborts the command with
		// SdkRequiredException.
		final var sdk =
			ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);


		// The project is loaded against that SDK, and its absence raises ProjectRequiredException;
		// otherwise the result of checkPossibilities becomes the exit code.
		return projectBase.loadProject(sdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), true,true,
			force.forceOperations()).map(p -> checkPossibilities(p, feedback, max)).orElseThrow(ProjectRequiredException::new);
	}

	public static int checkPossibilities(IUcProject project, ICliOutput feedback, int max) {
		final List<UnfulfilledIssue> needsHelp = new ArrayList<>();
		final Set<String> missingApis = new HashSet<>();
		final List<ApiValidationIssue> nonChoiceIssues = new ArrayList<>();

		for (var issue : StreamUtils.iterableOf(UcApiValidator.validate(project.ucFramework(), project))) {
			// The failed id of every issue is recorded, whatever its type, so the API listing
			// below can mark exactly these ids as missing.
			missingApis.add(issue.failedId().id());

			if (issue instanceof UnfulfilledIssue fail) {
				needsHelp.add(fail);
			} else {
				nonChoiceIssues.add(issue);
			}
		}

		if (needsHelp.isEmpty() && nonChoiceIssues.isEmpty()) {
			feedback.out().println("Project is already viable -- no choices need be made.");
			return IApplication.EXIT_OK;
		}

		// This is reached only when every issue is of a type other than UnfulfilledIssue; the
		// message treats those as exclusivity conflicts that choosing components cannot solve.
		if (needsHelp.isEmpty()) {
			feedback.out().println("The only issues are exclusivity ones. Use 'validate-project' and deselect competing components.");
			return IApplication.EXIT_OK;
		}

		// findChoices yields both the map of required APIs and, for each issue, the groups of
		// components that would satisfy it.
		final var choiceResult = UcApiUtils.findChoices(needsHelp.stream().filter(UnfulfilledIssue.class::isInstance)
			.toList(), project);

		CliSessionData session = feedback.session();

		// now we can show the user the options.
		feedback.out().println("All Required Apis (Missing Apis " + session.colourBasedFeedback("are red","have '*'") + "): ");

		// Ids are sorted for stable output. A missing id is shown red in colour mode and suffixed
		// with '*' otherwise, while every other id is shown magenta.
		CliUtility.printStringsNicely(choiceResult.requiredApis().keySet().stream().map(ApiId::id).sorted().toList(), feedback.out(),
			s -> missingApis.contains(s) ? session.colourBasedFeedback(session.colourIfNeeded(s, CliColour.RED), s + "*") : session.colourIfNeeded(s,
				CliColour.MAGENTA), session.consoleWidth(), "");

		// If no issue has an entry in the choices map, only the API listing is printed and the
		// closing advice is skipped.
		final boolean atLeastSomething = !choiceResult.choices().isEmpty();
		if (atLeastSomething) {
			feedback.out().println("Components acceptable to add to this project to solve validation issues are listed below. " +
				"Recommended choices (choices with at least one recommended component) are " + (session.isColour() ? "shown in green." : "marked " +
				"with '*'.") + " Each '-' represents one group of components that must be selected together.");
			var choices = choiceResult.choices();


			// Issues are ordered by message text so that repeated runs print them in the same
			// order.
			var sortedIssues = choices.keySet().stream().sorted((left, right) -> left.message().compareTo(right.message()));

			sortedIssues.forEach(issue -> {
				feedback.out().println(session.colourIfNeeded(issue.message(), CliColour.RED));

				var issueFixes = choices.get(issue);
				if (issueFixes.isEmpty()) {
					feedback.out().println("No acceptable choices found that fix this issue for this project.");
					return;
				}

				// Limit the number of choices.
				if (max > 0 && issueFixes.size() > max) {
					feedback.out().println("There are " + issueFixes.size() + " potential choices. Only showing first " + max + ".");
				}

				var issueStream = issueFixes.stream().sorted();
				issueStream = max > 0 ? issueStream.limit(max) : issueStream;

				issueStream.forEach(issueFix -> {
					// The recommended flag belongs to the whole group, so all of its components
					// are highlighted together; the components of a group are joined with " & ".
					feedback.out().println(" - " + issueFix.selections().stream().map(comp -> issueFix.recommended() ? formatRecommended(comp.displayableId(),
						session.isColour()) : comp.displayableId()).collect(Collectors.joining(" & ")));
				});
			});


			feedback.out().println("Choose which ones to add to the .slcp file, and re-run this/run " +
				"validate-project again. For deep dependency hierarchies with multiple conditionals, this may " +
				"take a few iterations.");
		}

		return IApplication.EXIT_OK;
	}

	/**
	 * Applies green ANSI colour when colour is on; otherwise it prefixes '*' to match the legend
	 * printed above.
	 */
	private static String formatRecommended(String s, boolean useColour) {
		if (useColour) {
			return recommendsColour.applyColourANSI(s);
		}

		return "*" + s;
	}


	private static final CliColour recommendsColour = CliColour.GREEN;

}
