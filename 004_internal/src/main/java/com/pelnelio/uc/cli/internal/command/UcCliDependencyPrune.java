/*
 * Works out which SDK components could still be added next to a starting selection, dropping
 * components whose APIs conflict with it and any components that become unreachable as a result.
 * The SDK is required, but the project is optional. With a project, the starting selection is
 * everything it selects; without one, it is the components given through the project mixin's
 * component list. runFilter passes that selection and every framework component to
 * UcApiUtils.filterAccessible. The accessible components not already selected are then printed,
 * and --trace adds the filter's exclusion and locked-provide details.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcConfigurationException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.validate.FilterAccessibleResult;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils.SelectedWithApis;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.command.util.CliProjectUtils;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "prune", description = "prunes the sdk of components incompatible (providing conflicting apis) with the project's components, "
		+ "as well as any components rendered unreachable due to incompatibility checks. "
		+ "This MAY be used without a project -- if so, you must supply at least one component using --with.")
public final class UcCliDependencyPrune implements Callable<Integer> {

	private @Mixin BaseOptions cliConfig;

	private @Mixin CliSdk sdkBase;

	private @Mixin CliSlcSdk ptcSdkBase;

	private @Mixin CliProjectImplicit projectBase;

	private @Mixin CliForce force;

	private @ParentCommand CliRoot root;

	/**
	 * Hidden option; when set, only the filterAccessible call is timed, in milliseconds.
	 */
	private @Option(names = {"-time", "--time"}, description = "Times how long the pruning algorithm takes", hidden = true) boolean time;

	private @Option(names = {"-trace", "--trace"}, description = "Displays more information about what was filtered out and what apis were never provided and what"
			+ " other apis they were waiting on. Intended to help trace why something might had been removed if it is otherwise non-obvious.") boolean trace;

	/**
	 * API ids handed to filterAccessible together with the output's println sink, so its detailed
	 * steps for those APIs reach the console.
	 */
	private @Option(names = {"-focus", "--focus"}, paramLabel = "API_LIST",
			description = "Displays detailed information of the algorithm process with regards to the given api(s). This can assist in finding out why a particular api was unlocked/not unlocked.", split = ",") List<String> focus = new ArrayList<>();

	@Override
	public Integer call() {
		final ICliOutput feedback = root.feedback(cliConfig);
		return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
				.map(sdk -> runDependencyPrune(sdk, feedback))
				.orElseThrow(SdkRequiredException::new);
	}

	public int runDependencyPrune(IUcSdkContent sdk, ICliOutput feedback) {
		// A missing project becomes null here rather than an error, which switches the method to
		// the component-list path.
		final IUcProject project = projectBase.loadProject(sdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), false, false, force.forceOperations()).orElse(null);
		final List<ApiPartaker> selected = new ArrayList<>();

		if(project!=null) {
			final SelectedWithApis calc = UcApiUtils.calculateSelected(project);
			selected.addAll(calc.everythingSelected());
		} else {
			// no project -- add in all of the given components to selected
			try {
				// Component ids are de-duplicated and then looked up in the framework; an id that
				// findComponent does not resolve is dropped without a message.
				final Collection<IUcProjectComponent> addedComps = CliProjectUtils.computeComponentList(projectBase.withinComponents(), true,false,sdk.framework(),feedback);
				addedComps.stream()
				.map(IUcSharedMetadata::id)
				.distinct()
				.map(sdk.framework()::findComponent)
				.flatMap(Optional::stream)
				.forEach(selected::add);
			} catch (final UcConfigurationException e) {
				// On failure the error is reported and the prune does not run.
				feedback.unifiedLogger().userError("Could not compute added components properly due to " + e.getMessage(), e);
				// On a configuration error the message is reported and the command returns exit
				// code 1 without filtering.
				return 1;
			}
		}
		// Ids already in the starting selection are removed from the printed result, so only
		// components that could be added are listed.
		final Set<String> alreadySelected = selected.stream().map(ApiPartaker::id).collect(Collectors.toSet());
		final ImmutableSet<String> focused = focus.stream().collect(ImmutableSet.toImmutableSet());
		final FilterAccessibleResult result = runFilter(selected, sdk.framework(), time, focused, feedback);
		// The list is sorted by id so repeated runs print the same order.
		final List<String> filteredIds = result.result().stream()
				.filter(comp -> !alreadySelected.contains(comp.id()))
				.sorted((c1,c2) -> c1.id().compareTo(c2.id()))
				.map(IUcSharedMetadata::id)
				.collect(Collectors.toList());
		feedback.out().println("Components you may add given initial selections: ");
		final int consoleWidth = feedback.session().consoleWidth();
		CliUtility.printStringsNicely(filteredIds, feedback.out(),it -> it , consoleWidth, "");

		if(trace) {
			feedback.out().println("========== Additional Tracing Info ========= ");
			feedback.out().println("On first pass, the following components were removed due to providing at least one conflicting api: ");
			// These are the components that filterAccessible removed on its first exclusivity
			// pass, printed sorted by id.
			CliUtility.printStringsNicely(result.initialExclusivity().stream().map(IUcSharedMetadata::id).sorted().collect(Collectors.toList()), feedback.out(), it -> it, consoleWidth, "");

			feedback.out().println("The following apis were never provided. The following lists each api, and below it a number of requirement lists."
					+ " Only one requirement list containing only those requirements that were not available to allow the given provide. If a component was filtered out, it dependenced"
					+ " on something that was never properly provided in the first place.");
			// Maps each API that was never provided to the requirement lists that would have
			// unlocked it. Keys print sorted, and each list prints as one " - a, b" line.
			final ImmutableMultimap<String, List<String>> providesToUnlocks = result.lockedProvides();
			final List<String> provsSorted = providesToUnlocks.keySet().stream().sorted().collect(Collectors.toList());
			for(final String prov: provsSorted) {
				feedback.out().println(prov);
				for(final List<String> reqs: providesToUnlocks.get(prov)) {
					feedback.out().println(" - " + reqs.stream().collect(Collectors.joining(", ")));
				}
			}
		}
		// Returns 0 whenever filtering ran, even if no component can be added.
		return 0;
	}

	/**
	 * The time parameter carries the field's value. The stopwatch starts only when timing is
	 * requested, so the cost is nothing otherwise.
	 */
	private FilterAccessibleResult runFilter(List<ApiPartaker> selected, IUcFramework framework, boolean time, final ImmutableSet<String> focused, ICliOutput feedback) {
		final Stopwatch stopWatch = Stopwatch.createUnstarted();
		if(time) stopWatch.start();
		final FilterAccessibleResult result = UcApiUtils.filterAccessible(selected, framework.allComponents().collect(Collectors.toList()), focused, feedback.outPrintln());

		if(time) {
			stopWatch.stop();
			feedback.out().println("Timing complete: " + stopWatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
		}
		return result;
	}

}
