/*
 * Validates a loaded project without generating anything and prints a report for each check,
 * returning exit code 0 only when every check passes. Both entry points, the picocli call() and
 * runValidateProjectExternal, load the project through runValidateProjectCommon and then reach
 * doRunValidateProject. That method picks the config folder and runs four checks in order:
 * dependency solving (solveAndReport), config values (reportPythonIssues), recommends
 * (reportRecommendsIssues) and project filters (reportFiltersIssues). Parsing issues recorded
 * while the project was loaded also make it invalid. The public static report methods each print
 * their own section and return what they found, so they can also be called on their own.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.project.gen.GenerationFilenameConstants;
import com.pelnelio.ss.framework.uc.core.api.projectfilter.IProjectFilters;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ExclusivityIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.IApiTypedIssues;
import com.pelnelio.ss.framework.uc.core.api.validate.RecommendsIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.UcRecommendsValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;
import com.pelnelio.ss.framework.uc.internal.api.project.setup.UcConfigurationValidator;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyQuickFix;
import com.pelnelio.ss.platform.api.content.core.asset.AcceptedStudioFilters;
import com.pelnelio.ss.platform.api.content.core.asset.StudioFiltersUtilities;
import com.pelnelio.uc.cli.internal.command.exception.ProjectRequiredException;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExternalTools;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectImplicit;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliWithinWithout;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.RecommendedStatus;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliUtility;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Picocli subcommand whose option fields are filled in by picocli before call() runs; the static
 * methods below do not use these fields and take every input as a parameter.
 */
@CommandLine.Command(name = "validate-project",
        description = "validates (without generation) a project. "
                + "This will include both issues that can be patched up automatically "
                + "as well as show a tree of issues that must be handled manually")
public final class UcCliValidateProject implements Callable<Integer> {
    /**
     * Common CLI settings; call() passes them to the parent command to build the output channel.
     */
    @CommandLine.Mixin
    private BaseOptions cliConfig;
    /**
     * SDK options; they feed both the SDK loading in call() and the SltSdkFeatures built from
     * them.
     */
    @CommandLine.Mixin
    private CliSdk sdkBase;
    @CommandLine.Mixin
    private CliSlcSdk ptcSdkBase;
    /**
     * Locates the project to validate; call() hands it to runValidateProjectCommon, which loads
     * it.
     */
    @CommandLine.Mixin
    private CliProjectImplicit projectBase;
    @CommandLine.Mixin
    private CliForce force;
    /**
     * Injected by picocli from the enclosing command; call() needs it to obtain the ICliOutput
     * used for all printing.
     */
    @CommandLine.ParentCommand
    private CliRoot root;

    /**
     * When non-empty, this folder takes priority over both --sdk-configs and the project state's
     * config directory (see doRunValidateProject). Through call() it is used exactly as given,
     * with no config subfolder appended.
     */
    @CommandLine.Option(names = {"-cfg-loc", "--config-location"},
            description = "Provides an optional configuration folder of already generated config files "
                    + "to use for configuration validation. "
                    + "If this is specified, the config values appearing in any file in this folder take "
                    + "precedence over default computed values.")
    private String configLocation;
    /**
     * Only consulted when no config location is given; true makes the resolved folder null, so
     * validation falls back to the SDK sources.
     */
    @CommandLine.Option(names = { "--sdk-configs" },
            description = "Disable the automatic configuration folder lookup if --config-location is not defined. "
                    + "If that is explicitly defined, then this command has no effect.")
    private boolean useSdkConfigs;

    /**
     * Printed between report sections so the sections of one run can be told apart.
     */
    private static final String PRETTY_SEPARATOR = ".-----~*~------.";

    public UcCliValidateProject() {}

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        IUcSdk sdk = ptcSdkBase
                .loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                .orElseThrow(SdkRequiredException::new);
        SltSdkFeatures sltFeatures = SltSdkFeatures.fromMixin(sdkBase, feedback);
        return runValidateProjectCommon(sdk, projectBase, sltFeatures, useSdkConfigs, configLocation, false, feedback);
    }

    /**
     * Main entry point from the external validate-project command.
     * @param sdk The SDK
     * @param projectFile The project file
     * @param withinWithout flag setting
     * @param extTools external tool flag setting
     * @return Standard exit code
     */
    public static int runValidateProjectExternal(IUcSdk sdk, String projectFile, CliWithinWithout withinWithout, CliExternalTools extTools, SltSdkFeatures sltFeatures, String baseDestination, ICliOutput feedback) {
        // Builds the project mixin directly instead of through picocli. SDK configs are never
        // forced here, and baseDestination is passed as the config location with
        // mustApplyConfigFolder set to true. As a result, the generation config subfolder name is
        // appended to that destination.
        CliProjectImplicit projectBase = CliProjectImplicit.createDirectly(projectFile, withinWithout, extTools);
        return runValidateProjectCommon(sdk, projectBase, sltFeatures, false, baseDestination, true, feedback);
    }

    /*
     * Contains the common details that run on "validate-project" whether internal or external.
     */
    private static int runValidateProjectCommon(IUcSdk sdk, CliProjectImplicit projBase, SltSdkFeatures sltFeatures, boolean useSdkCfgs, String cfgLocation, boolean mustApplyConfigFolder, ICliOutput feedback) {
        // An empty container from loading ends in ProjectRequiredException, so
        // doRunValidateProject only ever sees a loaded project.
        return projBase
                .loadProjectContainer(sdk, feedback, sltFeatures, true, true, true)
                .map(p -> doRunValidateProject(p, useSdkCfgs, cfgLocation, mustApplyConfigFolder, feedback))
                .orElseThrow(ProjectRequiredException::new);
    }

    private static int doRunValidateProject(ProjectContainer projectContainer, boolean useSdkCfgs, String cfgLocation, boolean mustApplyConfigFolder, ICliOutput feedback) {
        IUcProjectMutable project = projectContainer.project();

        /*
         * Determine the config files location (either in the command line option, or in the project state)
         */
        Path resolvedConfigFolder;
        // Config folder choice, in priority order: an explicit location, then the SDK sources
        // (null) when useSdkCfgs is set, then the project state's config directory. For example,
        // the external path with cfgLocation "out" resolves "out" against the output's base and
        // then appends GenerationFilenameConstants.config().
        if (!Strings.isNullOrEmpty(cfgLocation)) {
            resolvedConfigFolder = feedback.resolve(cfgLocation);
            if (mustApplyConfigFolder) {
                resolvedConfigFolder = resolvedConfigFolder.resolve(GenerationFilenameConstants.config());
            }
        } else if (useSdkCfgs) {
            resolvedConfigFolder = null;
        } else {
            // The project's own config directory is used only if it exists as a directory;
            // otherwise this also falls back to null, which means SDK sources.
            Path projConfigDir = project.context().projectState().configDirectory();
            resolvedConfigFolder = Files.isDirectory(projConfigDir)
                    ? projConfigDir
                    : null;
        }

        // Null is reported as "SDK sources", matching the fallback the config validator gets when
        // given no folder.
        String msg = (resolvedConfigFolder == null)
                ? "SDK sources"
                : resolvedConfigFolder.toString();
        feedback.out().println("Using project config files from " + msg);

        /*
         * Validate: That there are no api failures, all options have been selected correctly etc.
         */
        boolean isOk = solveAndReport(project, feedback).validationIssues.isEmpty();


        /*
         * Validate: The config options are correctly set
         */
        isOk &= reportPythonIssues(project, feedback, resolvedConfigFolder).isEmpty();

        /*
         * Validate: Report recommends issues
         */
        isOk &= reportRecommendsIssues(project, feedback.out()).isEmpty();

        // Validate: each project filter is accepted
        isOk &= reportFiltersIssues(project, feedback);

        /*
         * If there were other parsing issues when reading in the project, its also not valid
         */
        if (projectContainer.hasIssues()) {
            isOk = false;
            feedback.out().println("Project considered invalid due to previous parsing issues.");
        }

        // IApplication.EXIT_OK unboxes to 0; any failure gives 1.
        return (isOk)
                ? IApplication.EXIT_OK
                : 1;
    }

    /**
     * Report validation findings about the project's project filters.
     * Specifically that they are part of a valid filter list in Studio Content.
     * @param project the project
     * @param feedback the output used to report the findings
     * @return {@code true} if all the filters are valid and accepted
     */
    private static boolean reportFiltersIssues(IUcProjectMutable project, ICliOutput feedback) {
        // Each filter path is split into segments, and only the first two (heading and filter) are
        // checked against the accepted Studio filter list; any further segments are not checked.
        // Unaccepted paths are collected so they can be printed together after the loop.
        IProjectFilters currentProjectFilters = project.projectFilters();
        List<String> currentFilterPaths = currentProjectFilters.getAllProjectFilterPaths();
        List<String> notAccepted = new ArrayList<>();
        for (String filterPath : currentFilterPaths) {
            List<String> pathList = StudioFiltersUtilities.splitFilterPath(filterPath);
            // The acceptance check is made through the shared AcceptedStudioFilters instance,
            // which decides which heading and filter pairs are accepted.
            if (!AcceptedStudioFilters.instance().isAcceptableStudioHeadingAndFilter(pathList.get(0), pathList.get(1))) {
                notAccepted.add(filterPath);
            }
        }
        CliSessionData session = feedback.session();
        if (!notAccepted.isEmpty()) {
            feedback.out().println(session.colourIfNeeded("Project filter paths are not part of Accepted Studio Filters", CliColour.RED));
            feedback.out().println(PRETTY_SEPARATOR);
            // The length limit shown comes from the project's own filters object, so the message
            // matches what that object enforces.
            feedback.out().println("DISCLAIMER: Any filter paths that are longer than " + currentProjectFilters.getMaxPathLength() + " are automatically truncated.");
            feedback.out().println("DISCLAIMER: Any filter paths that are shorter than 2 are automatically removed and invalid.");
            feedback.out().println("The following are not part of the Accepted Studio Filters:");
            // Prints the rejected paths in green, laid out to the current console width.
            CliUtility.printStringsNicely(
                    notAccepted,
                    feedback.out(),
                    comp -> session.colourIfNeeded(comp, CliColour.GREEN),
                    session.consoleWidth(),
                    ""
            );
        }
        // True also when the project has no filter paths at all, because the list of rejected
        // paths stays empty.
        return notAccepted.isEmpty();
    }

    /*
     * Performs the recommends validation, and any issues will be reported.
     *
     * @return the recommends issues found.
     */
    public static ImmutableList<RecommendsIssue> reportRecommendsIssues(IUcProject project, PrintStream print) {
        // calculateSelected yields the components that are really selected plus every API they
        // involve; the recommends check gets those components and the plain string ids of the
        // APIs.
        UcApiUtils.SelectedWithApis selection = UcApiUtils.calculateSelected(project);
        List<RecommendsIssue> issues = UcRecommendsValidator.checkRecommends(selection.trulySelected(),
                selection.totalApis().keySet().stream()
                        .map(ApiId::id)
                        .collect(Collectors.toSet()));
        // Restrict down to only those recommends issues with autoselected components
        issues = issues.stream()
                .filter(is -> project.selectionMetaFor(is.who().id()).isAutoSelected())
                .collect(Collectors.toList());
        // The header appears only when at least one issue survives the filter; otherwise this
        // method prints nothing.
        if (!issues.isEmpty()) {
            print.println(PRETTY_SEPARATOR);
            print.println("Recommendation issues:\n" +
                    "- there are some autoselected instantiable components whose instance names cannot be automatically determined. " +
                    "They must be selected manaually and given instance name(s) in the project file."
            );
        }

        for (RecommendsIssue issue : issues) {
            print.println(issue.message());
        }
        // Returns an immutable copy, so callers cannot change the list that was printed.
        return ImmutableList.copyOf(issues);
    }

    /**
     * Update the selected apis from the given ptc, and report the results to the command line output.
     * @param project The project.
     * @param feedback The command line output
     * @return The collected currently solved ptc and the issues that still need to be finished.
     */
    public static SolveAndReportResult solveAndReport(IUcProject project, ICliOutput feedback) {
        // Splits the truly selected components by who selected them, as deduplicated sets of
        // displayable ids, and collects the issues that UcApiValidator reports. It prints both
        // lists and, only when there are issues, the issues and recommendation hints. The returned
        // result always carries the recommended statuses, even for a valid project where they are
        // not printed.
        UcApiUtils.SelectedWithApis selections = UcApiUtils.calculateSelected(project);
        CliSessionData session = feedback.session();
        Set<String> selectedByUser = selections.trulySelected().stream()
                .map(IUcSharedMetadata::id)
                .filter(id -> project.selectionMetaFor(id).who().isUserSelected())
                .map(ApiPartaker::calculateDisplayableId)
                .collect(Collectors.toSet());
        Set<String> selectedAutomatically = selections.trulySelected().stream()
                .map(IUcSharedMetadata::id)
                .filter(id -> project.selectionMetaFor(id).who().isAutoSelected())
                .map(ApiPartaker::calculateDisplayableId)
                .collect(Collectors.toSet());
        // Collected into a list because the issues are read several times below: for the failed
        // ids, for the emptiness test, for printing and for the result.
        List<ApiValidationIssue> unfixableIssues = UcApiValidator.validate(project.ucFramework(), project)
                .collect(Collectors.toList());
        // Each failed API id is passed once through distinct and the set. RecommendedStatus
        // entries with nothing to suggest are removed, so recStatus holds only useful advice.
        Collection<RecommendedStatus> recStatus = RecommendedStatus
                .fromConfigurationParts(
                        selections.trulySelected(),
                        UcApiUtils.makeRaw(selections.totalApis().keySet()),
                        project.ucFramework(),
                        unfixableIssues.stream()
                                .map(ui -> ui.failedId().id())
                                .distinct()
                                .collect(Collectors.toSet())
                )
                .stream()
                .filter(r -> !r.isEmpty()) // filter out all the not-helpful advice
                .collect(Collectors.toList());

        // Sorted so the printed order does not depend on the hash set's iteration order.
        List<String> alreadySelectedIds = selectedByUser.stream()
                .sorted()
                .collect(Collectors.toList());

        // Both branches print the same two component lists. The invalid branch adds a red header,
        // the unsolvable issues and the recommendation hints, while the valid branch adds an extra
        // blank line after the already-selected list.
        if (unfixableIssues.isEmpty()) {
            feedback.out().println("Valid Project Dependencies");
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Already selected: ");

            CliUtility.printStringsNicely(
                    alreadySelectedIds,
                    feedback.out(),
                    comp -> session.colourIfNeeded(comp, CliColour.GREEN),
                    session.consoleWidth(),
                    ""
            );
            feedback.out().println();
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Dependencies brought in: ");
            CliUtility.printStringsNicely(
                    selectedAutomatically.stream().sorted().collect(Collectors.toList()),
                    feedback.out(),
                    comp -> session.colourIfNeeded(comp, CliColour.GREEN),
                    session.consoleWidth(),
                    ""
            );
        } else {
            feedback.out().println(session.colourIfNeeded("Project dependencies are invalid.", CliColour.RED));
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Already selected: ");

            CliUtility.printStringsNicely(
                    alreadySelectedIds,
                    feedback.out(),
                    comp -> session.colourIfNeeded(comp, CliColour.GREEN),
                    session.consoleWidth(),
                    ""
            );
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Dependencies brought in: ");
            CliUtility.printStringsNicely(
                    selectedAutomatically.stream().sorted().collect(Collectors.toList()),
                    feedback.out(),
                    comp -> session.colourIfNeeded(comp, CliColour.GREEN),
                    session.consoleWidth(),
                    ""
            );
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Unsolvable Issues: ");
            CliUtility.printIssuesNicely(unfixableIssues, feedback.out(), session);

            // Recommendations are printed only when there are unsolvable issues, since they
            // explain how those issues might be resolved.
            reportRecommended(recStatus, unfixableIssues, feedback);
        }
        return new SolveAndReportResult(selections, ImmutableList.copyOf(recStatus), ImmutableList.copyOf(unfixableIssues));
    }

    /**
     * value class for returning the result of {@link #solveAndReport(IUcProject, ICliOutput)}.
     */
    public static class SolveAndReportResult {
        /**
         * The solved APIs found when running {@link #solveAndReport(IUcProject, ICliOutput)}.
         */
        public final UcApiUtils.SelectedWithApis selectedWithApis;
        /**
         * The computed recommended statuses based on the selected and some unfulfillable APIs.
         */
        public final ImmutableList<RecommendedStatus> recommendedStatus;
        /**
         * The 'unfulfilled' APIs -- i.e. there are no solutions to the APIs found seemingly in the Content Repository.
         */
        public final ImmutableList<ApiValidationIssue> validationIssues;

        /**
         * Private, so only solveAndReport creates results; the lists it receives are already
         * immutable copies.
         */
        private SolveAndReportResult(
                UcApiUtils.SelectedWithApis selWithApis,
                ImmutableList<RecommendedStatus> recStatus,
                ImmutableList<ApiValidationIssue> validationIssues) {
            selectedWithApis = selWithApis;
            recommendedStatus = recStatus;
            this.validationIssues = validationIssues;
        }
    }

    /*
     * Performs the run of the ucpylib style config validation, and any issues will be reported.
     *
     * @return the configuration issues found.
     */
    public static ImmutableList<ConfigValidationIssue> reportPythonIssues(IUcProject project, ICliOutput feedback, Path existingConfigs) {
        // existingConfigs may be null, which doRunValidateProject passes to mean the SDK sources;
        // the validator also logs to the output's unified logger.
        List<ConfigValidationIssue> issues = UcConfigurationValidator
                .validate(project, existingConfigs, feedback.unifiedLogger())
                .collect(Collectors.toList());

        CliSessionData session = feedback.session();
        if (!issues.isEmpty()) {
            feedback.out().println(PRETTY_SEPARATOR);
            feedback.out().println("Configuration Issues:");

            // Each issue becomes one printed row. For example, severity ERROR at location X with
            // problem "bad", suggestions v1 and v2 and other variable D with values a and b gives
            // "ERROR -- X: bad [Suggestions: v1, v2, D = a/b]".
            for (ConfigValidationIssue issue : issues) {
                // The severity word alone is coloured, with the colour chosen by CliUtility for
                // that severity.
                CliColour colour = CliUtility.colourForSeverity(issue.severity());
                StringBuilder issueRow = new StringBuilder();
                issueRow.append(session.colourIfNeeded(issue.severity().toString(), colour));
                issueRow.append(" -- ")
                        .append(issue.where().message())
                        .append(": ")
                        .append(issue.problem());
                if (issue.quickfix().isPresent()) {
                    PyQuickFix qf = issue.quickfix().get();
                    issueRow.append(" [")
                            .append("Suggestions: ")
                            .append(
                                    qf.suggestedValues().stream()
                                            .map(sug -> session.colourIfNeeded(sug, CliColour.YELLOW))
                                            .collect(Collectors.joining(", "))
                            );
                    // A variable may carry several suggested values. Each key appears once, with
                    // its values joined by "/", and separate variables are joined by ", ".
                    Multimap<String, String> otherSuggestions = qf.otherVariablesMulti();
                    if (!otherSuggestions.isEmpty()) {
                        issueRow.append(", ");
                        issueRow.append(
                                otherSuggestions.keySet().stream()
                                        .map(define -> session.colourIfNeeded(define, CliColour.MAGENTA)
                                                + " = "
                                                + otherSuggestions.get(define).stream()
                                                    .map(sug -> session.colourIfNeeded(sug, CliColour.YELLOW))
                                                    .collect(Collectors.joining("/"))
                                        ).collect(Collectors.joining(", "))
                        );
                    }
                    // Closes the bracket opened before the suggestions, whether or not other
                    // variables were appended.
                    issueRow.append("]");
                }
                // A non-empty description goes on its own line after the row, starting with " ->
                // ".
                if (!Strings.isNullOrEmpty(issue.description())) {
                    issueRow.append(System.lineSeparator())
                            .append(" -> ")
                            .append(issue.description());
                }
                feedback.out().println(issueRow.toString());
            }
        }
        // Returns an immutable copy of everything found, regardless of severity;
        // doRunValidateProject treats any returned issue as a failure.
        return ImmutableList.copyOf(issues);
    }

    /**
     * Find out if any of the unfulfilled apis have recommends solutions.
     * @param recStatus The results of recommends status
     * @param issues The unfulfilled issues
     * @param feedback The command line output.
     */
    public static void reportRecommended(Collection<RecommendedStatus> recStatus, Collection<? extends ValidationIssue> issues, ICliOutput feedback) {
        // Prints nothing at all when there are no recommended statuses. Otherwise it first prints
        // one line per pair of status and recommended component, then a second pass for
        // recommended components that clash with exclusivity issues.
        CliSessionData session = feedback.session();
        if (!recStatus.isEmpty()) {
            // Groups the issues by kind, so unfulfilled and exclusivity issues can each trigger
            // their own explanatory message.
            IApiTypedIssues group = IApiTypedIssues.group(issues);
            if (!group.unfulfilledIssues().isEmpty()) {
                feedback.out().println("Some unresolved apis can be solved via recommended components, but there may be some ambiguity issues that prevented these recommended components from being autoselected.");
            }
            // One line per recommended component of each status, in the form built by
            // writeXRecommendsY.
            for (RecommendedStatus rec : recStatus) {
                for (IUcComponent recommendedComp : rec.recommended()) {
                    feedback.out().println(
                            writeXRecommendsY(session, rec, recommendedComp)
                    );
                }
            }
            if (!group.exclusivityIssues().isEmpty()) {
                feedback.out().println("Some recommended components have exclusivity issues -- you will likely have to manually select a non-recommended solution" +
                        " or change other aspects of your project state.");
            }

            /*
             * For the recommended components, see if any of them exclude other components due to exclusivity issues.
             */
            Multimap<String, ApiPartaker> exApiToProvider = HashMultimap.create();
            for (ExclusivityIssue exIssue : group.exclusivityIssues()) {
                exApiToProvider.put(exIssue.failedId().id(), exIssue.partaker());
            }

            // For each recommended component, every API it provides is checked against the clash
            // map. The API the status itself is about is skipped because that clash is already
            // covered by the lines above; only side-effect conflicts are reported.
            for (RecommendedStatus rec : recStatus) {
                for (IUcComponent recommendedComp : rec.recommended()) {
                    for (ApiRule rule : StreamUtils.iterableOf(recommendedComp.providedApis())) {
                        String apiId = rule.getApi().id();
                        if (exApiToProvider.containsKey(apiId) && !rec.api().equals(apiId)) {
                            feedback.out().println(
                                    writeXRecommendsY(session, rec, recommendedComp)
                                            + ", but that component also provides '"
                                            + apiId
                                            + "' which conflicts with the same api provided by component(s) "
                                            + isolateOtherProvider(exApiToProvider, apiId, recommendedComp)
                                            .map(ApiPartaker::displayableId)
                                            .collect(Collectors.joining(", "))
                                            + (!rule.getProvided().conditions().isEmpty()
                                                ? " [ only under conditions " + session.colourIfNeeded(rule.getProvided().conditionExpression(), CliColour.MAGENTA) + "]"
                                                : ""
                                            )
                            );
                        }
                    }
                }
            }
        }
    }
    /**
     * Leaves out the recommended component itself by id, so the conflict message lists only the
     * other providers of the same API.
     */
    private static Stream<ApiPartaker> isolateOtherProvider(Multimap<String, ApiPartaker> exApiToProvider, String apiId, IUcComponent recommendedComponent) {
        return exApiToProvider.get(apiId).stream()
                .filter(provider -> !provider.id().equals(recommendedComponent.id()));
    }
    /**
     * Formats a recommendation line. For example, API "a" with sponsors P and Q recommending
     * component C gives "a: P, Q recommends C", with the API and C in magenta and the sponsors in
     * green.
     */
    private static String writeXRecommendsY(CliSessionData session, RecommendedStatus rec, IUcComponent recommendedComp) {
        return session.colourIfNeeded(rec.api(), CliColour.MAGENTA)
                + ": "
                + rec.sponsers(recommendedComp).stream()
                .map(ApiPartaker::displayableId)
                .map(id -> session.colourIfNeeded(id, CliColour.GREEN))
                .collect(Collectors.joining(", "))
                + " recommends " + session.colourIfNeeded(recommendedComp.displayableId(), CliColour.MAGENTA);
    }
}
