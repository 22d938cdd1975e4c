/*
 * Implements the validate-upgrade command, which checks one .slcu upgrade manifest file. call
 * loads the SDK with warnings hidden and passes it to runValidate, which forwards the manifest
 * path to the static runValidateExternal. That method works out the extension resolver path and
 * the component qualities allowed by the framework's spec version. It then calls
 * ICliValidateLogic.subRunValidate with the SLCU_VALIDATE logic. That logic parses and validates
 * the file and returns IApplication.EXIT_OK, 1 for validation issues or 2 when the file cannot be
 * read.
 */
package com.pelnelio.uc.cli.internal.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQualityUtils;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcu.SlcuValidator;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionLocation;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.mixin.ICliExtensionResolver;
import com.pelnelio.uc.cli.internal.command.model.ICliValidateLogic;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(
    name="validate-upgrade",
    description = "Validates the yaml of a single .slcu (upgrade manifest) file."
)
public class UcCliValidateUpgrade implements Callable<Integer> {

    /**
     * Filled by picocli from the first positional argument before call runs.
     */
    @SuppressWarnings("unused")
    @Parameters(index = "0", description = ".slcu file to validate", paramLabel = "SLCU_UPGRADE_MANIFEST")
    String manifestPath;

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    @Mixin
    private CliSlcSdk ptcSdkBase;

    @Mixin
    private CliExtensionLocation extensionLocation;

    @ParentCommand
    private CliRoot root;

    @Override
    public Integer call() throws Exception {
        ICliOutput feedback = root.feedback(cliConfig);
        // If no SDK can be loaded, the command ends with SdkRequiredException.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
            .map(sdk -> runValidate(sdk, feedback))
            .orElseThrow(SdkRequiredException::new);
    }

    public int runValidate(IUcSdk sdk, ICliOutput feedback) {
        return runValidateExternal(sdk, manifestPath, extensionLocation, feedback);
    }

    /**
     * Static so that other commands can validate a manifest path with their own SDK, extension
     * resolver and output.
     */
    public static int runValidateExternal(IUcSdk sdk, String metadataToValidate, ICliExtensionResolver extLoc,  ICliOutput feedback) {
        Path resolverLocation = extLoc.resolverPath(sdk, feedback);
        Set<ComponentQuality> validQualities = ComponentQualityUtils.getAllQualitiesFor(sdk.framework().specVersion());
        return ICliValidateLogic.subRunValidate(resolverLocation, metadataToValidate, validQualities, SLCU_VALIDATE, feedback);
    }

    /** Validates that the yaml is valid .slcu. */
    private static final ICliValidateLogic SLCU_VALIDATE = (resolverPath, slcuFile, validQualities, feedback) -> {
        try {
            // The Result is either OK, holding the parsed tree, or carries a list of parse issues
            // on its right side.
            Result<JsonNode,List<ParseIssue>> validatedRoot = SlcuValidator.parseAndValidate(slcuFile);
            if (validatedRoot.isOK()) {
                feedback.out().println(".slcu is valid yaml.");
                return IApplication.EXIT_OK;
            }  else {
                // Every issue is printed on its own line before the command returns 1, so all
                // problems are reported in one run.
                for (ParseIssue issue : validatedRoot.right()) {
                    feedback.out().println(issue.message());
                }
                return 1;
            }
        }
        catch (IOException e) {
            // A read failure is logged as a user error and returns 2, which keeps it apart from a
            // manifest that was read but is invalid.
            feedback.unifiedLogger().userError("Cannot open the .slcu file for verification: " + e.getLocalizedMessage(), e);
            return 2;
        }
    };
}
