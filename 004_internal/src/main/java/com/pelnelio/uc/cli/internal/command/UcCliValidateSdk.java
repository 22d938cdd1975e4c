/*
 * Implements the validate-sdk command: it loads an SDK, runs SDK-wide validation checks, prints
 * the issues grouped by validation type and can also write them as a JUnit XML report. call
 * settles the warning level, loads the SDK through the mixin and hands it to runValidateSdk. That
 * method turns the command options into a set of checks and calls the private static runner. A
 * public static overload lets other callers run the same checks with fixed defaults. The runner
 * validates an extension framework when one is found, otherwise the SDK's own framework. It
 * returns 0 when an XML report is written, -5 when writing it fails, and otherwise 0 on a pass or
 * -1 on failure.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.SdkValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.SdkValidationResult;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.UcSdkValidationUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.ValidationType;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.PersistWarningEnum;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliJUnitXmlFormatter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(
    name = "validate-sdk",
    description = "Validates the entire sdk. This suspends all caching and whitelisting to find all issues detected via parsing,"
                    + " and additionally includes some sdk-wide validity algorithms not normally ran in normal cases when the sdk is loaded.")
public final class UcCliValidateSdk implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    @Mixin
    private CliSlcSdk ptcSdkBase;

    @ParentCommand
    private CliRoot root;

    @Mixin
    private CliExtensionMixin extension;

    /**
     * Exclusive, so -i and -a cannot both be given; it is initialised here so the runner can read
     * its flags even when neither option appears.
     */
    @ArgGroup(exclusive = true)
    private AffectedOption affected = new AffectedOption();

    /**
     * False by default, which maps to NO_HANGING_PROVIDES; true maps to HANGING_EVERYTHING in
     * runValidateSdk.
     */
    @Option(names = "--hanging-provides", description = "Whether to show apis provided for, but required by no one. This check is not enabled by default.")
    private boolean hangingProvides;

    /**
     * Null unless given on the command line; call then fills it from the persisted CLI_WARNING
     * setting, falling back to on.
     */
    @Option(names = {"-w", "--warning"},
            description = "Dictates the level of warnings that should be shown. This can be ${COMPLETION-CANDIDATES}. Default is 'on' unless explicitly configured by 'configuration'")
    private PersistWarningEnum warningLevel;

    /**
     * When set, shouldShowWarnings returns the release-verifying mode before it looks at the
     * warning level at all.
     */
    @Option(names = "--slccverify-release",
            description = "toggles the parsing warnings generated to 'release' level. In this form, parsers " +
            "are more strict, such as indicating missing library files. If this is set, -w and configuration will be ignored and warnings will always be shown.")
    private boolean verifyRelease;

    /**
     * A non-empty value makes the runner write the report and return 0 even when issues were
     * found, so that failures are carried by the XML instead of the exit code.
     */
    @Option(names = "--xml-output",
            description = "Define where an XML file should be output with the errors listed in JUnit XML format. This can be archived by the"
                            + " Jenkins Junit plugin. When specified, SLC will return a passing exit code unless there are fatal errors.")
    private String junitFormat;


    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);

        // Precedence is the explicit option first, then the stored configuration, then on.
        if (warningLevel == null) {
            warningLevel = feedback.config().get(CorePersistables.CLI_WARNING).orElse(PersistWarningEnum.on);
        }
        ShowSdkWarnings show = shouldShowWarnings(warningLevel, verifyRelease);
        // If no SDK can be loaded, the command ends with SdkRequiredException instead of returning
        // an exit code.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, show)
                         .map(sdk -> runValidateSdk(sdk, show, feedback))
                         .orElseThrow(SdkRequiredException::new);
    }

    /**
     * Release verification overrides everything; otherwise on shows all warnings and silent hides
     * them, and any other enum constant throws, so a newly added constant fails loudly here.
     */
    private ShowSdkWarnings shouldShowWarnings(PersistWarningEnum warn, boolean verifyRelease) {
        if (this.verifyRelease) {
            return ShowSdkWarnings.SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE;
        }
        switch (warn) {
            case on:
                return ShowSdkWarnings.SHOW_ALL_WARNINGS;
            case silent:
                return ShowSdkWarnings.DO_NOT_SHOW_WARNINGS;
            default:
                throw new RuntimeException("No case to handle new enum " + warn);
        }
    }

    private int runValidateSdk(IUcSdkContent sdk, ShowSdkWarnings show, ICliOutput feedback) {
        HangingConditions hangingConditions = hangingProvides ? HangingConditions.HANGING_EVERYTHING : HangingConditions.NO_HANGING_PROVIDES;
        return runValidateSdkExternal(sdk, show, extension, affected, hangingConditions, junitFormat, feedback);
    }

    /**
     * Entry point for callers outside this command: affected lists stop at three components
     * (SOME), and both hanging-provides and hanging-requires checks are excluded.
     */
    public static int runValidateSdkExternal(IUcSdkContent sdk,
            ShowSdkWarnings show,
            CliExtensionMixin extension,
            String xmlReportDestination,
            ICliOutput feedback) {
        AffectedOption affected = new AffectedOption();
        affected.showAllAffected = false;
        return runValidateSdkExternal(sdk, show, extension, affected, HangingConditions.NO_HANGING_PROVIDES_NOR_REQUIRES, xmlReportDestination,
                feedback);
    }

    private static int runValidateSdkExternal(IUcSdkContent sdk,
            ShowSdkWarnings show,
            CliExtensionMixin extension,
            AffectedOption affected,
            HangingConditions hanging,
            String xmlReportDestination,
            ICliOutput feedback) {
        CliSessionData session = feedback.session();
        feedback.out().println(session.colourIfNeeded("Finished parsing sdk -- now performing sdk-wide checks.", CliColour.MAGENTA));
        AffectedLevel affectedLevel;
        // Ignore is checked first, so it would win if both flags were somehow set; with neither
        // flag set the level is SOME.
        if (affected.ignoreAffected) {
            affectedLevel = AffectedLevel.NONE;
        } else if (affected.showAllAffected) {
            affectedLevel = AffectedLevel.LOTS;
        } else {
            affectedLevel = AffectedLevel.SOME;
        }
        // An extension found by the mixin is cast to the common framework type and validated in
        // place of the SDK's own framework.
        IUcFrameworkCommon validateThis = extension.findExtension(feedback, sdk.framework()).map(IUcFrameworkCommon.class::cast)
                .orElse(sdk.framework());
        // The hanging setting narrows which validation types are run; for example
        // NO_HANGING_PROVIDES runs every type except PROVIDES_WITH_NO_REQUIRES.
        SdkValidationResult result = UcSdkValidationUtils.validateSdk(validateThis, hanging.validationSet(), feedback.unifiedLogger());
        if (!result.passed()) {
            feedback.out().println(session.colourIfNeeded("There were some sdk issues detected for you to look over...", CliColour.RED));
        } else {
            feedback.out().println(session.colourIfNeeded("SDK Validation Test over -- no issues.", CliColour.GREEN));
        }
        // The formatter is always built and filled, but it is only written out when an XML
        // destination was given.
        CliJUnitXmlFormatter formatter = CliJUnitXmlFormatter.formatter("SLC_SDK_Validation");
        // Parse-time SDK warnings go into the report only for XML runs. No warnings gives one
        // success entry; otherwise there is one failure per file, but only if warnings were shown
        // whilst parsing.
        if (TextUtils.hasContent(xmlReportDestination)) {
            if (sdk.warnings().noIssues()) {
                formatter.addSuccess(validateThis.name(), "SDK-Warnings");
            } else {
                if (show.showWarningsWhilstParsing()) {
                    sdk.warnings().fileIssues().forEach(p -> {
                        // Each file's issues become an indented bullet list, one issue per line;
                        // two issues give two "  - " lines joined by a newline.
                        String fileIssues = sdk.warnings().fileIssueFor(p).stream().map(fileIssue -> "  - " + fileIssue).collect(Collectors.joining(
                                "\n"));
                        // The path is shown relative to the validated framework's directory when
                        // that is possible, otherwise as the full path.
                        String prettyPath = FileUtils.tryRelativise(validateThis.directory().toPath(), p).orElse(p).toString();
                        formatter.addFailure("SDK-Warnings", prettyPath, fileIssues);
                    });
                }
            }
        }
        // Every validation type is visited in enum order; a type with no issues prints nothing and
        // is recorded as a success in the report.
        for (ValidationType t : ValidationType.values()) {
            List<SdkValidationIssue> issues = result.isssuesForType(t);
            if (!issues.isEmpty()) {
                feedback.out().println(".-----~*~-----.");
                feedback.out().println(session.colourIfNeeded(t.title(), CliColour.MAGENTA));
                feedback.out().println(session.colourIfNeeded(t.preamble(), CliColour.YELLOW));
                feedback.out().println();
                for (SdkValidationIssue issue : issues) {

                    String errorMsg;
                    switch (affectedLevel) {
                        case LOTS:
                            errorMsg = " - " + issue.message();
                            break;
                        case SOME:
                            // SOME passes at most the first three affected components to
                            // partialMessage; with ten affected, only three are listed.
                            errorMsg =
                                    " - " + issue.issueOnly() + issue.partialMessage(issue.affected().stream().limit(3).collect(Collectors.toList()));
                            break;
                        case NONE:
                            errorMsg = " - " + issue.issueOnly();
                            break;
                        default:
                            throw new RuntimeException("Missing case for " + affectedLevel);
                    }
                    feedback.out().println(errorMsg);
                    // The same text printed to the console becomes the XML failure, grouped under
                    // the type's clean title and named by the issue title.
                    formatter.addFailure(t.cleanTitle(), issue.title(), errorMsg);
                }
                feedback.out().println();
            } else {
                formatter.addSuccess(validateThis.name(), t.cleanTitle());
            }
        }
        // The write happens after all types are processed, so the report holds both the
        // parse-warning entries and the validation entries.
        if (TextUtils.hasContent(xmlReportDestination)) {
            try {
                formatter.write(feedback.resolve(xmlReportDestination), "0");
                /* The issues are reported in the XML file, so a pass return code is returned. */
                return 0;
            } catch (IOException e) {
                feedback.err().println("Failed to write JUnit XML to '" + xmlReportDestination + "'");
                feedback.err().println(" - " + e.getLocalizedMessage());
                feedback.unifiedLogger().internalError("Failed to write JUnit XML to " + xmlReportDestination, e);
                /* Broadcast the IO failure of path write. */
                return -5;
            }
        }
        // Without an XML destination the exit code reflects the validation result alone; parse
        // warnings do not affect it.
        return result.passed() ? 0 : -1;
    }

    /** Mutually exclusive options controlling how affected components are listed. */
    private static final class AffectedOption {
        /** Lists none of the components affected by the problem. */
        @Option(names = { "-i", "--ignore-affected" }, description = "Displays no affected components list for anything -- intended for very compact display purposes.")
        private boolean ignoreAffected;

        /** Lists all affected by the problem. Could be noisy. */
        @Option(names = { "-a", "--show-all-affected" }, description = "Displays a secondary list after the validation issue indicating which components are affected by the problem. "
                + "This shows every component affected as opposed to the default which stops at 3 components to reduce noise on larger lists. ")
        private boolean showAllAffected;
    }

    /**
     * Maps the hanging-check choice to the set of validation types that validateSdk should run.
     */
    private enum HangingConditions {
        NO_HANGING_PROVIDES {
            @Override
            public Set<ValidationType> validationSet() {
                return EnumSet.complementOf(EnumSet.of(ValidationType.PROVIDES_WITH_NO_REQUIRES));
            }
        },
        NO_HANGING_PROVIDES_NOR_REQUIRES {
            @Override
            public Set<ValidationType> validationSet() {
                // Excludes both directions of unmatched provides and requires; this is the default
                // used by the public static overload.
                return EnumSet.complementOf(EnumSet.of(ValidationType.PROVIDES_WITH_NO_REQUIRES, ValidationType.REQUIRES_WITH_NO_PROVIDES));
            }
        },
        HANGING_EVERYTHING {
            @Override
            public Set<ValidationType> validationSet() {
                return EnumSet.allOf(ValidationType.class);
            }
        };
        public abstract Set<ValidationType> validationSet();
    }

    /**
     * How much of each issue's affected list is printed: LOTS uses the full message, SOME lists up
     * to three, NONE prints the issue alone.
     */
    private enum AffectedLevel {
        LOTS, SOME, NONE
    }
}
