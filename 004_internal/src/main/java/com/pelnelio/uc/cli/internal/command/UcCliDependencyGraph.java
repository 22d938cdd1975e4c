/*
 * Loads an SDK and a project, validates the project, and prints an indented tree of which
 * components each selection needs. call loads both inputs and hands the project to runGraph.
 * runGraph first collects validation issues and recommendations into a TreeContext. It then builds
 * the tree from the top-level selections, and buildNextLevel recurses depth-first through the
 * components each node needs. The context's alreadyHit set is shared across the whole walk, so
 * each component's children are expanded at most once and later appearances stay leaves. The
 * finished tree is printed line by line through a colour or plain RenderStrategy, picked from the
 * session's colour support.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentConfiguration.SplitSelection;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.tree.NTreeMutable;
import com.pelnelio.ss.framework.uc.core.api.tree.TreeMutable;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ComponentRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils.SelectedWithApis;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "graph", description = "Display a dependency tree that approximates the dependency graph of a project. When a component first appears in the tree, its dependencies will be shown, and subsequent appearences will not include them. Particular attention can be called to component(s) with --focus.")
public class UcCliDependencyGraph implements Callable<Integer> {

	private @Mixin BaseOptions cliConfig;

	private @Mixin CliSdk sdkBase;

	private @Mixin CliSlcSdk ptcSdkBase;

	private @Mixin CliProjectImplicit projectBase;

	private @Mixin CliForce force;

	private @ParentCommand CliRoot root;

	/**
	 * Setting this flag only prints a deprecation notice in runGraph, because validation runs on
	 * every invocation.
	 */
	private @Option(names = {"-val", "--validate"}, description = "[Deprecated] Also perform project validation. Components that spawned validation issues will be in red (or marked with * for non-colour consoles)"
			+ " along with a description below what the issue is. This is enabled by default so the option is deprecated.") boolean validate;


	/**
	 * Plain renderer for consoles without colour: it marks a focused node through its padding
	 * characters and prefixes any issue lines with " ! Issues detected: ".
	 */
	private enum NoColour implements RenderStrategy {
		INSTANCE;


		@Override
		public String renderNode(DisplayableNode node) {
			// The DUMMY root has level -1, so it renders as an empty string instead of a padded
			// entry.
			if(node.level<0) return "";
			final String padding = computePadding(node,false);
			final String caret = node.showCaret?" ^ ":" ";
			final String cycle = node.cycle?"[Cycle]":"";
			final String project = node.project?"[Project]":"";
			final String rec =  node.recommended ==null?"":" Recommended! (" + node.recommended +")";
			String issues = computeIssues(padding, node);
			if(!Strings.isNullOrEmpty(issues)) issues = " ! Issues detected: " + issues;
			return padding + node.name + caret + (node.provides.isEmpty()?"":node.provides.stream().collect(Collectors.joining(", ","(",")"))) + cycle + project + rec + issues;
		}
	}


	/**
	 * Colour renderer: padding is always spaces, and focus is shown by colouring the node's name
	 * instead.
	 */
	private enum Colour implements RenderStrategy {
		INSTANCE;


		@Override
		public String renderNode(DisplayableNode node) {
			if(node.level<0) return "";
			final String padding = computePadding(node, true);

			final String caret = node.showCaret?" ^ ":" ";
			final String cycle = node.cycle?CliColour.GREEN.applyColourANSI("[Cycle]"):"";
			final String project = node.project?CliColour.GREEN.applyColourANSI("[Project]"):"";
			final String rec =  node.recommended==null?"":CliColour.YELLOW.applyColourANSI(" Recommended! (" + node.recommended + ")");
			final String nodeName;
			// A focus of -1 means the name is not in --focus; otherwise the focus index picks the
			// colour modulo the table length, so the sixth focus id (index 5) wraps back to CYAN.
			if(node.focus<0) {
				nodeName = node.name;
			} else {
				nodeName = COLOUR_MATCH[node.focus % COLOUR_MATCH.length].applyColourANSI(node.name);
			}
			String issues = computeIssues(padding, node);
			if(!issues.isBlank()) {
				issues = CliColour.RED.applyColourANSI(issues);
			}
			return padding + nodeName + caret + (node.provides.isEmpty()?"":CliColour.MAGENTA.applyColourANSI(node.provides.stream().collect(Collectors.joining(", ","(",")")))) + cycle + project + rec
					+ issues;
		}
	}


	/**
	 * Order matters here: a name's position in this list is the index that picks its colour or
	 * padding character.
	 */
	private @Option(names = {"-foc", "--focus"}, description = "Accepts a comma separated list of component ids (or just one) that should be focused on. Depending on the colour capabilities of the"
			+ " system, attention will be drawn to wherever these components appear in the dependency tree", paramLabel = "COMPONENT_IDS", split = ",") List<String> focus = new ArrayList<>();

	/**
	 * Both the SDK and the project are required; if either is missing, the matching exception is
	 * thrown instead of returning an exit code.
	 */
	@Override
	public Integer call() {
		final ICliOutput feedback = root.feedback(cliConfig);
		final IUcSdk sdk= ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);
		final boolean forceOperations = force.forceOperations();
		return projectBase.loadProject(sdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), true, true, forceOperations)
				.map(p -> runGraph(p, feedback))
				.orElseThrow( ProjectRequiredException::new);
	}

	private int runGraph(IUcProjectMutable project, ICliOutput feedback) {
		if(validate) {
			feedback.out().println("--validate is deprecated. Validation is always toggled on.");
		}
		final RenderStrategy strat = pickStrategy(feedback.session());
		//always validate since the reporting there can be processed to display fairly nicely
		final Multimap<String, String> failedComponentToMessage = HashMultimap.create();
		// Issues are keyed by the partaker's displayable id so buildNextLevel can find them by
		// node name; the HashMultimap keeps one copy of a repeated id/message pair.
		for(final ApiValidationIssue issue: StreamUtils.iterableOf(UcApiValidator.validate(project.ucFramework(), project))) {
			failedComponentToMessage.put(issue.partaker().displayableId(), issue.message());
		}

		final SelectedWithApis selectionData = UcApiUtils.calculateSelected(project);
		final SplitSelection split = project.splitByExplicitImplicit(selectionData.everythingSelected());
		// Required APIs are totalled over the truly selected partakers plus the project itself, so
		// the project's own requirements count too.
		final ImmutableSetMultimap<ApiId, ComponentRule> totalRequired = UcApiUtils.totalRequired(Stream.concat(selectionData.trulySelected().stream(), Stream.of(project)).collect(Collectors.toList()), selectionData.totalApis());


		final TreeContext context = new TreeContext(selectionData, totalRequired,focus, failedComponentToMessage);

		// Non-component partakers are skipped. For each component, each recommendation whose
		// conditions are met by the available APIs is stored under its display string (see
		// recToDisplayable), mapped to the recommending component's id.
		for(final ApiPartaker sel: selectionData.everythingSelected()) {
			if(!(sel instanceof IUcComponent)) continue;
			final IUcComponent comp = (IUcComponent)sel;
			//conditionally recommended are taken into account for recommendations, otherwise you could say there is component A which isnt satisfiable
			//with an IDE but recommends it if an ide is being used but an ide has to be there? this would be an incredibly pointless situation
			//the check is more for things which have present a list of options and in actuality ANY of those would be fine and maybe the user
			//is just missing one thing to be able to access those options.
			UcApiUtils.satisfyConditionals(comp.recommendations().stream(), selectionData.totalApis().keySet())
			.forEach(rec -> context.recommended.put(recToDisplayable(rec), comp.id()));
		}

		// The root holds only the level -1 DUMMY node; real entries hang beneath it.
		final TreeMutable<DisplayableNode> root = new NTreeMutable<>(DUMMY);
		// Explicit selections and non-component selections (the project among them) form the top
		// level at level 0. Everything reached from them is nested below. A top-level component
		// already expanded under an earlier one is a leaf here, like any other repeat.
		for(final ApiPartaker partaker: Iterables.concat(split.explicitlySelected, split.nonComponentSelections)) {
			final DisplayableNode explicitNode = new DisplayableNode(partaker.displayableId(),0);
			explicitNode.focus = intContains(explicitNode.name, context.focused);

			if(partaker instanceof IUcProject) {
				explicitNode.project = true;
			}
			final TreeMutable<DisplayableNode> explicit = root.add(explicitNode);
			// The project is always expanded. Any other top-level node is expanded only if adding
			// its name to alreadyHit succeeds, that is, on the first encounter.
			if(explicitNode.project || context.alreadyHit.add(explicitNode.name)) {
				buildNextLevel(explicit, 1, context, partaker);
			} else {
				// A repeated top-level entry shows a caret only when it requires something, since
				// its children were printed elsewhere.
				explicitNode.showCaret = partaker.requiredApis().count()!=0;
			}
		}

		// Each node is rendered through the chosen strategy; renderNode returns an empty string
		// for DUMMY.
		root.iterator().forEachRemaining(node -> {
			feedback.out().println(strat.renderNode(node));
		});
		return IApplication.EXIT_OK;
	}

	/**
	 * Produces "id from source" when the recommendation has a source, and just "id" otherwise; for
	 * example, id a with source b gives "a from b".
	 */
	private static String recToDisplayable(IRecommendation rec) {
		return rec.recommendedId()+ rec.from().map(f -> " from " + f).orElse("");
	}

	private static RenderStrategy pickStrategy(CliSessionData session) {
		return session.isColour()?Colour.INSTANCE:NoColour.INSTANCE;
	}


	/**
	 * Adds onLevel's dependencies as children of parent, in the order of their displayable ids so
	 * output is repeatable. It recurses only into children seen for the first time. The parent's
	 * validation issues are attached here, so only expanded nodes ever carry issue lines.
	 */
	private static void buildNextLevel(TreeMutable<DisplayableNode> parent, int level, TreeContext context, ApiPartaker onLevel) {

		// These are the names returned by parent.parents(); a child whose name is among them is
		// flagged as a cycle.
		final Set<String> allParents = parent.parents().map(n -> n.get().name).collect(Collectors.toSet());
		final ImmutableSetMultimap<ApiPartaker, ApiRule> who = UcApiUtils.whoIsNeeded(onLevel, context.selectionData.totalApis(), context.totalRequired);
		final String parentName = parent.get().name;
		if(context.componentToValidationIssue.containsKey(parentName)) {
			parent.get().issues = context.componentToValidationIssue.get(parentName).stream().sorted().collect(Collectors.toList());
		}
		final List<ApiPartaker> sorted = who.keySet().stream().sorted((p1, p2) -> p1.displayableId().compareTo(p2.displayableId())).toList();
		for(final ApiPartaker next: sorted) {
			final String nextName = next.displayableId();
			final DisplayableNode node = new DisplayableNode(nextName,level);
			// alreadyHit.add returns false for a repeat. Since only first sightings recurse, a
			// cycle cannot make the recursion run without end.
			final boolean newComponent = context.alreadyHit.add(nextName);
			if(!newComponent && next.requiredApis().count()!=0) {
				//show a caret, because you already have something above it that depends on it, this is just a reminder
				//that the next level would have to be provisioned here if it was newly set
				node.showCaret = true;
			}
			if(allParents.contains(nextName)) {
				node.cycle = true;
			}
			final Collection<ApiRule> satisfiers = who.get(next);
			// The node lists each API it satisfies except one whose id equals its own name. For
			// example, component x satisfying APIs x and y shows "(y)".
			for(final ApiRule rule: satisfiers) {
				final String ruleId = rule.getApi().id();
				//show the api only when it isn't the id of the name we're looking at, otherwise it's just redundant.
				//conditional rules result in apis requiring nothing, but it doesnt technically 'satisfy' any apis, so if its not showing up,
				//that's the exact reason why
				if(!nextName.equals(ruleId)) {
					node.provides.add(ruleId);
				}
			}

			node.focus = intContains(nextName,context.focused);
			if(context.recommended.containsKey(nextName)) {
				// When several components recommend this name, their ids are joined with ", ".
				node.recommended = context.recommended.get(nextName).stream().collect(Collectors.joining(", "));
			}
			final TreeMutable<DisplayableNode> child = parent.add(node);
			if(newComponent) {
				buildNextLevel(child, level+1, context, next);
			}
		}
	}

	/**
	 * Returns the index of the first entry equal to name, or -1 if there is none; for example,
	 * name b with focus [a, b] gives 1.
	 */
	private static int intContains(String name, List<String> focus) {
		int found = -1;
		int index = 0;
		for(final String f: focus) {
			if(name.equals(f)) {
				found = index;
				break;
			}
			index++;
		}
		return found;
	}

	private interface RenderStrategy {
		public String renderNode(DisplayableNode node);
	}


	/**
	 * Per-run state that runGraph and every buildNextLevel call share; alreadyHit and recommended
	 * are mutated during the build.
	 */
	private static final class TreeContext {
		final Set<String> alreadyHit = new HashSet<>();
		final SelectedWithApis selectionData;
		final ImmutableSetMultimap<ApiId, ComponentRule> totalRequired;
		final List<String> focused;
		final Multimap<String,String> componentToValidationIssue;

		TreeContext(SelectedWithApis selDat, ImmutableSetMultimap<ApiId, ComponentRule> req, List<String> focused, Multimap<String,String> componentToValidationIssue) {
			selectionData = selDat;
			totalRequired = req;
			this.focused = focused;
			this.componentToValidationIssue = componentToValidationIssue;
		}

		final Multimap<String, String> recommended = HashMultimap.create();
	}

	/**
	 * Mutable view model for one printed line. focus is -1 or an index into the focus list, and a
	 * null recommended means there is no recommendation.
	 */
	private static final class DisplayableNode {
		final String name;
		final int level;
		boolean showCaret;
		boolean cycle;
		boolean project;
		int focus;
		List<String> provides = new ArrayList<>();
		List<String> issues = new ArrayList<>();
		String recommended;
		DisplayableNode(String name, int level) {
			this.name = name;
			this.level=level;
		}
	}

	/**
	 * Builds level*2 copies of the padding character, plus "- " below the top level. For example,
	 * an unfocused level-2 node gets four spaces and "- ". In plain mode with focus index 1, the
	 * same node gets "****- ".
	 */
	private static String computePadding(DisplayableNode node, boolean colour) {
		final String paddingChar;
		if(!colour && node.focus>=0) {
			paddingChar = CHAR_MATCH[node.focus % CHAR_MATCH.length];
		} else {
			paddingChar = " ";
		}

		return Strings.repeat(paddingChar, node.level *2) + (node.level!=0?"- ":"");
	}

	/**
	 * Returns an empty string for caret nodes and nodes with no issues. Otherwise each issue
	 * starts on its own line prefixed by a line separator, the node's padding and " ! ", so two
	 * issues yield two indented lines.
	 */
	private static String computeIssues(String padding, DisplayableNode node) {
		if(node.showCaret || node.issues.isEmpty()) return "";
		final String issuePadding = System.lineSeparator() + padding + " ! ";
		return node.issues.stream().collect(Collectors.joining(issuePadding, issuePadding, ""));
	}
	/**
	 * Indexed by focus position modulo 5, so focus lists longer than this reuse colours.
	 */
	static final CliColour[] COLOUR_MATCH = {CliColour.CYAN, CliColour.YELLOW, CliColour.BLUE, CliColour.GREEN, CliColour.MAGENTA};
	/**
	 * Used only by the plain renderer, indexed by focus position modulo 7.
	 */
	static final String[] CHAR_MATCH = { "+", "*", "@", "#", "=", ".", "~"};


	/**
	 * Level -1 marks the invisible root; both renderers check for it.
	 */
	private static final DisplayableNode DUMMY = new DisplayableNode("", -1);



}
