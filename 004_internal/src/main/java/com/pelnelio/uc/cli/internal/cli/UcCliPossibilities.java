/*
 * Implements the "choices" command, which lists components that could be added to a project to
 * satisfy its outstanding dependencies. It auto-selects, validates the project, and keeps only
 * unfulfilled-dependency issues as the ones a component can help with. For each affected partaker
 * it asks which stock components could supply the required APIs, and drops any candidate that
 * would re-provide a single-provider API the selection already has. The rest are split by whether
 * their provision is unconditional and printed best fit first, up to a limit, with components
 * recommended by truly selected components highlighted. run only parses -max; checkPossibilities
 * does all the work and can also be called directly.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ComponentRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.UnfulfilledIssue;
import com.pelnelio.uc.cli.interactive.common.CliGlobalState;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public class UcCliPossibilities extends UcCliProjectOperation {

    @Override
    public String name() {
        return "choices";
    }

    @Override
    public String description() {
        return "Shows what components could be added to the project to satisfy outstanding dependencies. "
                + "Marks which choices, if any, are considered recommended.";
    }

    /**
     * Option key, registered in addGenerationOptions and read in run.
     */
    private static final String OPT_MAX = "max";

    @Override
    public int run(CommandLine programInput, IUcProject project, CliOutput feedback) throws ParseException, Exception {
        // getOptionValue yields null when -max is absent, which selects the default of 20 below.
        Object maxRaw = programInput.getOptionValue(OPT_MAX);

        try {
            // "-max abc" throws NumberFormatException, reported below with exit code -1, while
            // "-max 0" parses fine and becomes "no limit" in checkPossibilities.
            long max = maxRaw != null
                    ? Long.parseLong(maxRaw.toString())
                    : 20;
            return checkPossibilities(project, feedback, max);
        } catch (NumberFormatException e) {
            feedback.out.println("'max' must be defined as a number. Got " + maxRaw);
            return -1;
        }
    }

    @Override
    public void addGenerationOptions(Options cOptions) {
        // Keeps the project, with, without and interactive options from the parent so this command
        // accepts them too.
        super.addGenerationOptions(cOptions);

        cOptions.addOption(OPT_MAX, true, "Maximum number of choices to show. "
                + "The best-fit choices will always be shown first. "
                + "By default this is 20. Set to 0 or negative values to impose no limit.");
    }

    public static int checkPossibilities(IUcProject project, CliOutput feedback, long max) {
        // Long.MAX_VALUE goes to Stream.limit unchanged, so max 0 or -5 lists every candidate.
        if (max <= 0) {
            max = Long.MAX_VALUE;
        }

        // Runs before validation so the issues gathered here and the selections computed later
        // reflect the same project state.
        project.autoSelect();

        List<ApiPartaker> needsHelp = new ArrayList<>();
        Set<String> missingApis = new HashSet<>();

        List<ApiValidationIssue> nonChoiceIssues = new ArrayList<>();

        // Every issue's failed API id counts as missing whatever its kind, but only
        // UnfulfilledIssue partakers are searched for helpers; the remaining issues only decide
        // the exclusivity-only message below.
        for (ApiValidationIssue issue : StreamUtils.iterableOf(UcApiValidator.validate(project.ucFramework(), project))) {
            missingApis.add(issue.failedId().id());

            if (issue instanceof UnfulfilledIssue) {
                needsHelp.add(issue.partaker());
            } else {
                nonChoiceIssues.add(issue);
            }
        }

        // Both branches return EXIT_OK: with no issues the project is viable, and with only
        // non-unfulfilled issues no added component can help.
        if (needsHelp.isEmpty() && nonChoiceIssues.isEmpty()) {
            feedback.out.println("Project is already viable -- no choices need be made.");

            return IApplication.EXIT_OK;
        } else if (needsHelp.isEmpty()) {
            feedback.out.println("The only issues are exclusivity ones. Use 'validate_project' and deselect competing components.");

            return IApplication.EXIT_OK;
        }

        // Maps each API to the stock components providing it, treating every stock component as
        // unconditional; only the first element of the returned pair is used.
        ImmutableSetMultimap<ApiId, ComponentRule> allApis =
                UcApiUtils.totalApisAdd(
                        project.ucFramework().stockComponents()
                                .map(IConditional::unconditional)
                                .collect(Collectors.toList()),
                        ImmutableSetMultimap.of(), true).first;

        UcApiUtils.SelectedWithApis allSelections = UcApiUtils.calculateSelected(project);

        // APIs required by everything selected, resolved against allApis; its keys decide which
        // provided APIs count for a helper and which APIs are printed.
        ImmutableSetMultimap<ApiId, ComponentRule> required =
                UcApiUtils.totalRequired(allSelections.everythingSelected(),
                        allApis);

        Map<String, ApiPartaker> idToComponent = new HashMap<>();
        // Both multimaps map helper id to the required API rules it provides; HashMultimap ignores
        // repeated id-rule pairs, so a helper found for several partakers is not counted twice.
        Multimap<String, ApiRule> unconditionalHelpers = HashMultimap.create();
        Multimap<String, ApiRule> conditionalHelpers = HashMultimap.create();
        for (ApiPartaker help : needsHelp) {
            ImmutableSetMultimap<ApiPartaker, ApiRule> helpers = UcApiUtils.whoIsNeeded(
                    help, allApis, required);

            for (ApiPartaker helper : helpers.keySet()) {
                // One conflicting provided API excludes the whole helper, even if its other APIs
                // are needed.
                boolean conflict = helper.providedApis()
                        .anyMatch(x -> checkConflicting(x, allSelections.totalApis()));

                if (!conflict) {
                    // Only required APIs are recorded, and one helper can appear in both maps when
                    // some of its provisions are unconditional and others conditional.
                    helper.providedApis().filter(x -> required.containsKey(x.getApi()))
                            .forEach(key -> {
                                idToComponent.put(helper.id(), helper);
                                if (key.getProvided().isUnconditional()) {
                                    unconditionalHelpers.put(helper.id(), key);
                                } else {
                                    conditionalHelpers.put(helper.id(), key);
                                }
                            });

                }
            }
        }

        // get all components that are recommended by user-selected components
        Set<String> recommended = UcApiUtils.satisfyConditionals(allSelections.trulySelected().stream()
                .flatMap(c -> c.recommendations().stream()), allApis.keySet())
                .collect(Collectors.toSet());

        // Read once and passed down, because it affects both padding width and how recommended
        // lines are marked.
        boolean colour = CliGlobalState.isColour();
        // Falls through rather than returning, so the required API list is still printed after
        // this warning.
        if (unconditionalHelpers.isEmpty() && conditionalHelpers.isEmpty()) {
            feedback.out.println(CliUtility.colourIfNeeded("No choices could be calculated", AttributedStyle.RED)
                    + ". Use " + "validate_project "
                    + "-- there may be a deeper issue with the already selected components likely "
                    + "not being able to go together.");
        }

        feedback.out.println("All Required Apis (Missing Apis "
                + CliUtility.colourBasedFeedback("are red", "have '*'") + "): ");
        // Required API ids are printed alphabetically; missing ones are red or suffixed with '*'
        // depending on colour mode, the rest magenta.
        CliUtility.printStringsNicely(
                required.keySet().stream()
                        .map(ApiId::id)
                        .sorted()
                        .collect(Collectors.toList()),
                feedback.out,
                s -> missingApis.contains(s)
                        ? CliUtility.colourBasedFeedback(
                                CliUtility.colourIfNeeded(s, AttributedStyle.RED), s + "*")
                        : CliUtility.colourIfNeeded(s, AttributedStyle.MAGENTA)
                );

        // The same flag controls both the header and the closing hint, so neither is printed when
        // no helper survived.
        boolean atLeastSomething = !unconditionalHelpers.isEmpty() || !conditionalHelpers.isEmpty();
        if (atLeastSomething) {
            feedback.out.println("Components that can help without causing conflicts in the project are listed below. "
                    + "Recommended components are "
                    + (colour ? "shown in green." : "marked with '*'"));
        }

        if (!unconditionalHelpers.isEmpty()) {
            feedback.out.println("Components that can provide missing apis without condition:");
            printStringColumns(unconditionalHelpers, recommended, feedback, max, colour);
        }
        if (!conditionalHelpers.isEmpty()) {
            feedback.out.println("Components that can provide, but other conditions must be satisfied:");
            printStringColumns(conditionalHelpers, recommended, feedback, max, colour);
        }
        if (atLeastSomething) {
            feedback.out.println("Choose which ones to add to the .slcp file, and re-run this/run validate_project again. "
                    + "For deep dependency hierarchies with multiple conditionals, this may take a few iterations. "
                    + "Run with '-max <number>' set to higher to see more choices, or set that to zero/negative to show all.");
        }
        return IApplication.EXIT_OK;
    }

    /**
     * Prints one line per component in best-fit order, names padded to a shared column before the
     * list of APIs they supply.
     */
    private static void printStringColumns(Multimap<String, ApiRule> componentToProvided, Set<String> recommended,
            CliOutput feedback,
            long max,
            boolean useColour) {
        List<String> componentsSortedLimited = sortByAmountProvided(componentToProvided, max)
                .collect(Collectors.toList());

        // Example in plain mode with names "abc" and "abcdef": 6 + 2 + 1 = 9, so "abc" is followed
        // by 6 spaces before "( ".
        int padding = componentsSortedLimited.stream().mapToInt(String::length).max().orElse(0)
                + 2 // plus two to make it prettier
                + (useColour ? 0 : 1); // plus for the * characters

        for (String comp : componentsSortedLimited) {
            boolean rec = recommended.contains(comp);
            String displayable = appendProvides(comp, componentToProvided, padding);

            feedback.out.println(rec
                    ? formatRecommended(displayable, useColour)
                    : displayable);
        }
    }

    /**
     * Example: A provides 3 APIs, B 1 and C 3 gives A, C, B; with max 2 only A and C are returned.
     */
    private static Stream<String> sortByAmountProvided(Multimap<String, ApiRule> componentToProvided, long max) {
        Stream<String> names = componentToProvided.keySet().stream();

        // Names sort in descending order by how many required APIs they provide, best fit first,
        // then by name. The limit is applied after sorting.
        return names.sorted((x, y) -> ComparisonChain.start()
                .compare(componentToProvided.get(y).size(), componentToProvided.get(x).size())
                .compare(x, y)
                .result())
                .limit(max);
    }

    /**
     * The assertion holds because padding is at least the longest listed name plus two; it is only
     * checked when assertions are enabled.
     */
    private static String appendProvides(String name, Multimap<String, ApiRule> componentToProvided, int padding) {
        assert padding >= name.length() : "Padding calculation terrible: should always be bigger than all string lengths. "
                + "Got " + padding + " for " + name + " (" + name.length() + ")";

        // The component's API ids are sorted, joined by spaces, coloured magenta when colour is
        // on, and wrapped in parentheses.
        return name + Strings.repeat(" ", padding - name.length())
                + "( " + CliUtility.colourIfNeeded(
                        componentToProvided.get(name).stream()
                                .map(ApiRule::getApi)
                                .map(ApiId::id)
                                .sorted()
                                .collect(Collectors.joining(" ")),
                        AttributedStyle.MAGENTA)
                + " )";
    }

    private static final AttributedStyle recommendsColour = AttributedStyle.DEFAULT
            .foreground(AttributedStyle.GREEN);

    /**
     * With colour the whole line is rendered green as ANSI text; without it a '*' is prepended,
     * matching the legend printed in checkPossibilities.
     */
    private static String formatRecommended(String s, boolean useColour) {
        if (useColour) {
            return new AttributedStringBuilder()
                    .style(recommendsColour)
                    .append(s)
                    .toAnsi();
        } else {
            return "*" + s;
        }
    }

    /**
     * Only APIs that may not be provided multiple times can conflict; a multiply providable API
     * never excludes a helper.
     */
    private static boolean checkConflicting(ApiRule rule, ImmutableSetMultimap<ApiId, ComponentRule> providedApis) {
        if (!rule.providedMultiple() && providedApis.containsKey(rule.getApi())) {
            // The api is already provided and may only be provided once
            return true;
        }

        return false;
    }

}
