/*
 * Implements the picocli "validate" subcommand, which picks a validation path from the metadata
 * file's lowercased extension. For .slcs and .slce files, call first redirects the SDK and
 * extension mixins to the file being validated, then loads the SDK and hands off to switchboard.
 * Most types are delegated to static helpers of other commands, while .slcc files are parsed
 * directly by slccValidate. Exit codes are -8 for a missing or unknown extension; the .slcc path
 * returns 0 when clean, 1 when errors or warnings are reported, and 2 when parsing fails.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQualityUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccParser;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliExternalTools;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliWithinWithout;
import com.pelnelio.uc.cli.internal.command.model.ICliValidateLogic;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "validate", description = "Validates an SLC metadata file of any type. Not all options are relevant to all metadata types, but cause no issues if specified anyway.")
public class UcCliValidate implements Callable<Integer> {
    @Mixin
    private BaseOptions cliConfig;
    @Mixin
    private CliSdk sdkBase;
    @Mixin
    private CliSlcSdk ptcSdkBase;
    @Mixin
    private CliExternalTools extTools;
    @Mixin
    private CliExtensionMixin cliExtensionMixin;
    @Mixin
    private CliWithinWithout withinWithout;

    @Option(names = "--report-junit", description = "Define where an XML file should be output with the errors listed in JUnit XML format. This can be archived by the " +
            "Jenkins Junit plugin. When specified, SLC will return a passing exit code unless there are fatal errors. Not every validation type supports generating " +
            "reports. As of this version of SLC, only sdk validation will generate reports.")
    private String xmlReportDestination;
    @Option(names = {"-d", "--export-destination"}, paramLabel = "DESTINATION", description = "Destination of an expected project export. For project validation, " +
            "this allows generated or user modified configuration specific to the project to also have their CMSIS configuration run against applicable validation " +
            "scripts defined by the SLC metadata. This should point to the base folder, not to the 'config' folder directly.")
    private String destination;
    @ParentCommand
    private CliRoot root;

    @Parameters(index = "0", description = "Path to metadata to validate. May be any valid metadata file as part of the SLC specification.", paramLabel = "SLCC_PATH")
    private String metadataPath;

    @Override
    public Integer call() throws Exception {
        ICliOutput feedback = root.feedback(cliConfig);

        String metaExtension = FileUtils.getExtension(metadataPath);
        if (metaExtension == null) {
            // the metadata type is determined by the file extension
            feedback.err().println("Cannot validate " + metadataPath + " as it has no extension.");
            return -8;
        }
        // Lowercasing lets a name such as "board.SLCS" match the same cases as "board.slcs".
        String extLowercase = metaExtension.toLowerCase();

        // sdk and extension files override the sdk / extension options with the validated file itself
        ShowSdkWarnings showSdkLoadWarnings = ShowSdkWarnings.DO_NOT_SHOW_WARNINGS;
        // These overrides change the sdkBase and cliExtensionMixin state before loadPtcSdk runs,
        // so the SDK that loads already includes the file under validation. Every other extension
        // keeps the SDK load warnings off.
        switch (extLowercase) {
            case "slcs":
                showSdkLoadWarnings = ShowSdkWarnings.SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE;
                sdkBase.overrideLoadedSdk(metadataPath, "When using 'slc validate' with an .slcs file, the --sdk is ignored, as only one sdk can be loaded at a " +
                        "time and we are assuming you want to load the .slcs directly referred to.", feedback);
                break;
            case "slce":
                showSdkLoadWarnings = ShowSdkWarnings.SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE;
                // An .slce file is both added to the extensions to load and set as the single
                // extension path, so later extension lookups resolve to it.
                sdkBase.addExtensionIf(metadataPath, "Adding extension to validate implicitly to list of extensions to load for this command.", feedback);
                cliExtensionMixin.overrideExtensionPath(metadataPath, "When using 'slc validate' with an .slce file, any arguments that refer to pinpointing a " +
                        "single, specific extension are ignored.", feedback);
                break;
        }

        // The SDK is loaded even for an unknown extension, so a missing SDK raises
        // SdkRequiredException before switchboard can report -8.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, showSdkLoadWarnings).map(sdk -> switchboard(sdk, metadataPath, extLowercase, feedback))
                .orElseThrow(SdkRequiredException::new);
    }

    private Integer switchboard(IUcSdk sdk, String metadataRawPath, String extLower, ICliOutput feedback) {
        // Built once for every extension, although only the workspace and project paths use it.
        SltSdkFeatures sltFeatures = SltSdkFeatures.fromMixin(sdkBase, feedback);
        switch (extLower) {
            case "slcs":
                return runSdkValidate(sdk, feedback);
            case "slce":
                return runExtensionValidate(sdk, feedback);
            case "slcw":
                return runWorkspaceValidate(sdk, sltFeatures, metadataRawPath, feedback);
            case "slcp":
                return runProjectValidate(sdk, sltFeatures, metadataRawPath, feedback);
            case "slcc":
                return runSlccValidate(sdk, feedback);
            case "slcu":
                return runUpgradeValidate(sdk, metadataRawPath, feedback);
            default:
                // The raw path is resolved here only to show a full location in the error message.
                Path metadataUnderValidation = feedback.resolve(metadataRawPath);
                feedback.err().println("Cannot validate " + metadataUnderValidation + " as the extension " + extLower + " is not a known SLC metadata type.");
                return -8;
        }
    }

    /**
     * This makes the same call as runExtensionValidate. The two paths differ only through the
     * mixin overrides applied in call.
     */
    private Integer runSdkValidate(IUcSdk sdk, ICliOutput feedback) {
        return UcCliValidateSdk.runValidateSdkExternal(sdk, ShowSdkWarnings.SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE, cliExtensionMixin, xmlReportDestination, feedback);
    }

    private Integer runExtensionValidate(IUcSdk sdk, ICliOutput feedback) {
        return UcCliValidateSdk.runValidateSdkExternal(sdk, ShowSdkWarnings.SHOW_ALL_WARNINGS_AND_VERIFY_RELEASE, cliExtensionMixin, xmlReportDestination, feedback);
    }

    private Integer runWorkspaceValidate(IUcSdk sdk, SltSdkFeatures sltFeatures, String workspace, ICliOutput feedback) {
        return UcCliWorkspaceVerify.runWorkspaceVerificationExternal(sdk, workspace, withinWithout, extTools, sltFeatures, feedback);
    }

    private Integer runProjectValidate(IUcSdk sdk, SltSdkFeatures sltFeatures, String project, ICliOutput feedback) {
        // destination comes from -d and is null when the option is absent; it is forwarded
        // unchanged.
        return UcCliValidateProject.runValidateProjectExternal(sdk, project, withinWithout, extTools, sltFeatures, destination, feedback);
    }

    private Integer runUpgradeValidate(IUcSdk sdk, String upgrade, ICliOutput feedback) {
        return UcCliValidateUpgrade.runValidateExternal(sdk, upgrade, cliExtensionMixin, feedback);
    }

    /**
     * The resolver path comes from the extension mixin, and the accepted qualities depend on the
     * spec version of the loaded SDK framework. Both are handed, with metadataPath and
     * slccValidate as the callback, to subRunValidate.
     */
    private int runSlccValidate(IUcSdk sdk, ICliOutput feedback) {
        Path resolverPath = cliExtensionMixin.resolverPath(sdk, feedback);
        Set<ComponentQuality> validQualities = ComponentQualityUtils.getAllQualitiesFor(sdk.framework().specVersion());

        return ICliValidateLogic.subRunValidate(resolverPath, metadataPath, validQualities, this::slccValidate, feedback);
    }

    /**
     * Parses one component with a fresh engine set to RELEASE reporting, so issues from other
     * files do not mix into this report.
     */
    private final int slccValidate(Path resolverLocation, Path slccFile, Set<ComponentQuality> validQualities, ICliOutput feedback) {
        SlccParser parser = new SlccParser(DefaultMetaPathResolver.fromFile(resolverLocation), validQualities, null);

        IMetaParseEngine slccOnlyEngine = UcFactory.parseEngine();
        slccOnlyEngine.setReportingLevel(IMetaParseEngine.ParseReportingLevel.RELEASE);
        try {
            UcComponent comp = parser.parse(slccOnlyEngine, UcFactory.source(slccFile));
            feedback.out().println("--- Results for " + comp.displayableId() + " --- ");
            // Warnings alone are enough to return 1, so a component that has only warnings still
            // fails validation.
            if (slccOnlyEngine.hasError() || slccOnlyEngine.hasWarnings()) {
                if (slccOnlyEngine.hasError()) {
                    feedback.out().println(" - Errors");
                    slccOnlyEngine.errors().forEach(feedback.outPrintln());
                }
                if (slccOnlyEngine.hasWarnings()) {
                    feedback.out().println("- Warnings");
                    slccOnlyEngine.warnings().forEach(feedback.outPrintln());
                }
                // 1 means the file parsed but issues were reported, which keeps it separate from
                // the parse failure code 2.
                return 1;
            } else {
                feedback.out().println(" No issues detected");
                return IApplication.EXIT_OK;
            }
        } catch (UcParsingException e) {
            // deeper issue than logical parsing of SLCC
            feedback.unifiedLogger().userError("Deeper issue with component file: " + e.getMessage(), e);
            // Returns 2 when the parser throws, which is separate from the 1 returned for reported
            // errors or warnings.
            return 2;
        }
    }
}
