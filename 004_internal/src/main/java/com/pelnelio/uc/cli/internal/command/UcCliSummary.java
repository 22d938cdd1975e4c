/*
 * Prints the component selection of a project. It lists explicitly chosen standard components,
 * instanced components with their instance names, auto-computed dependencies and conditional
 * selections with their conditions, and can also list every provided API. call() loads the SDK and
 * the project through the mixins, then runs runSummarise, which delegates to the static summarise.
 * Because summarise takes the project and output as arguments, it can render a summary for any
 * loaded project without parsing command-line options.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.Pair;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentConfiguration;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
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

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

@CommandLine.Command(name = "summarise", aliases = "summarize", description = "Prints a summary of components in a project, both user selected and implicity brought in")
public class UcCliSummary implements Callable<Integer> {

    @CommandLine.Mixin
    private BaseOptions           cliConfig;
    @CommandLine.Mixin
    private CliSdk                sdkBase;
    @CommandLine.Mixin
    private CliSlcSdk             ptcSdkBase;
    @CommandLine.Mixin
    private CliProjectImplicit    projectBase;
    @CommandLine.Mixin
    private CliForce              force;
    @CommandLine.ParentCommand
    private CliRoot               root;
    /**
     * When set, summarise also prints the ids of all APIs provided by the selected components.
     */
    @CommandLine.Option(names = "--api", description = "Enables summarising total provided apis as well.")
    private boolean showApis;

    @CommandLine.Option(names = "--why", hidden=true, description = "Deprecated: Has no function anymore. Use 'graph' instead.")
    private boolean showDeps;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        IUcSdk sdk = ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);
        // If no project can be loaded, the command fails with ProjectRequiredException. Otherwise
        // the exit code comes from runSummarise.
        return projectBase.loadProject(sdk
                , feedback
                , SltSdkFeatures.fromMixin(sdkBase, feedback)
                , true
                , true
                , force.forceOperations()
                )
                .map(p->runSummarise(p, feedback))
                .orElseThrow(ProjectRequiredException::new);
    }

    public int runSummarise(IUcProjectMutable project, ICliOutput feedback) {
        feedback.out().println("Calculating Dependencies and Preparing Summary...");

        // The deprecated flag only triggers this notice; the summary printed afterwards is the
        // same as without it.
        if (showDeps) {
            feedback.out().println("The --why option is no longer supported. It is greatly superceded by the 'graph' command. This message will not always exist and eventually --why will be completely removed, so please use 'graph' instead. Support for --why is gone and this summarise call will act as if you did not request --why.");
        }

        summarise(project, showApis, feedback);
        return IApplication.EXIT_OK;
    }

    public static void summarise(IUcProject pProject, boolean printProvides, ICliOutput pFeedback) {
        CliSessionData session = pFeedback.session();
        PrintStream feedback = pFeedback.out();

        // Only the truly selected components are split into the explicitly selected and implicitly
        // added groups.
        final UcApiUtils.SelectedWithApis selApis = UcApiUtils.calculateSelected(pProject);
        final IUcComponentConfiguration.SplitSelection split = pProject.splitByExplicitImplicit(selApis.trulySelected());
        // Holds the displayable ids of conditional selections. The standard-component printer uses
        // it to append a "*" to matching names.
        final Set<String> conditionalComponents = pProject.selectedComponents().filter(cond -> !cond.isUnconditional()).map(IConditional::data).map(ApiPartaker::calculateDisplayableId).collect(Collectors.toSet());
        final Pair<List<String>, List<String>> explicitSels = splitSelectionListIncludeInstances(split.explicitlySelected, pProject);
        // Sorting uses the raw ids before they are converted to displayable ids, so the order
        // follows the raw strings.
        final List<String> userStandardComponentsRaw = explicitSels.first().stream().sorted().map(ApiPartaker::calculateDisplayableId).collect(Collectors.toList());
        // Each entry here is already an "id (instances)" string, so sorting and display conversion
        // act on that whole string.
        final List<String> userInstancedComponentsRaw = explicitSels.second().stream().sorted().map(ApiPartaker::calculateDisplayableId).collect(Collectors.toList());
        // Implicit partakers are reduced to their ids first, so the list is sorted by id like the
        // explicit lists.
        final List<String> implicitComponentsRaw = split.implicitlySelected.stream().map(ApiPartaker::id).sorted().map(ApiPartaker::calculateDisplayableId).collect(Collectors.toList());

        // Each conditional selection is rendered with its condition expression, and the list is
        // sorted by that rendered text.
        final List<String> componentsWithConditions = pProject.selectedComponents().filter(cond -> !cond.isUnconditional()).map(UcCliSummary::renderComponent).sorted().collect(Collectors.toList());
        feedback.println("User Standard Components: ");
        // The "*" is added after colouring, so the marker itself is never coloured.
        CliUtility.printStringsNicely(userStandardComponentsRaw, feedback, s -> session.colourIfNeeded(s, CliColour.GREEN) + (conditionalComponents.contains(s) ? "*" : ""), session.consoleWidth(), "");
        // The instanced heading is printed only when there are instanced components. The standard
        // and dependency headings are always printed, even for empty lists.
        if (!userInstancedComponentsRaw.isEmpty()) {
            feedback.println("User Instanced Components: ");
            CliUtility.printStringsNicely(userInstancedComponentsRaw, feedback, s -> session.colourIfNeeded(s, CliColour.GREEN), session.consoleWidth(), "");
        }
        feedback.println("Auto-computed Dependencies: ");
        CliUtility.printStringsNicely(implicitComponentsRaw, feedback, s -> session.colourIfNeeded(s, CliColour.CYAN), session.consoleWidth(), "");

        if (!componentsWithConditions.isEmpty()) {
            feedback.println("* Some components are selected conditionally: ");
            CliUtility.printStringsNicely(componentsWithConditions, feedback, s -> session.colourIfNeeded(s, CliColour.GREEN), session.consoleWidth(), "");
        }
        if (printProvides) {
            // Computes the selection again for the API list, taking the keys of totalApis, mapping
            // each to its id string and sorting the result.
            UcApiUtils.SelectedWithApis selData = UcApiUtils.calculateSelected(pProject);
            feedback.println("All Apis Provided By All Selected Components");
            CliUtility.printStringsNicely(selData.totalApis().keySet().stream().map(ApiId::id).sorted().collect(Collectors.toList())
                    , pFeedback.out()
                    , s -> session.colourIfNeeded(s, CliColour.MAGENTA)
                    , session.consoleWidth()
                    , ""
                    );
        }
    }

    // Splits selections into plain component ids and instantiable components listed with their instance names
    private static Pair<List<String>, List<String>> splitSelectionListIncludeInstances(Collection<ApiPartaker> selections, IUcProject project) {
        final List<String> normal = new ArrayList<>();
        final List<String> insta = new ArrayList<>();

        for (ApiPartaker partaker : selections) {
            // A partaker goes to the instanced list only if it is an IUcComponent that reports
            // itself as instantiable. Every other partaker, component or not, goes to the plain
            // list.
            if (partaker instanceof IUcComponent && ((IUcComponent) partaker).instantiability().isInstantiable()) {
                IUcComponent component = (IUcComponent) partaker;
                // Instance names are joined with ":" inside parentheses. Instances "a" and "b"
                // give "comp (a:b)", and a component with no instances gives "comp ()".
                String instances = project.instancesFor(component).stream().map(IConditional::data).map(UcInstancedComponent::rawInstanceName).collect(Collectors.joining(":", "(", ")"));
                insta.add(component.id() + " " + instances);
            } else {
                normal.add(partaker.id());
            }
        }
        return Pair.of(normal, insta);
    }

    private static String renderComponent(IConditional<String> sel) {
        // The displayable id is left-aligned and padded to at least 20 characters, and longer ids
        // are not cut. For example, "foo" with condition c renders as "[foo" plus 17 spaces, then
        // " | c]".
        return String.format("[%-20s | %s]", ApiPartaker.calculateDisplayableId(sel.data()), sel.conditionExpression());
    }

}
