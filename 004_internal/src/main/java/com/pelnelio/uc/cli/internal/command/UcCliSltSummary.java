/*
 * Runs a subcommand that reports which SDK and which SDK extensions an SLT-aware call would use,
 * and prints nothing else when no SLT-aware options are given. call() checks the SLT options and
 * loads the SDK through the mixins, then passes it to summariseSlt. summariseSlt resolves and
 * parses each extension location, then prints the SDK details, the names and versions of the
 * extensions that loaded, and an issues section. The return value is EXIT_PREFER_SUMMARISE_SDK
 * when the options are absent, 1 when any location fails to resolve to an .slce file, and
 * otherwise IApplication.EXIT_OK.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

@CommandLine.Command(name = "summarise-slt", aliases = "summarize-slt",
         description = "Prints a summary of the sdk and extensions that will be used in an SLT aware call."
         + " This command does nothing if it does not detect the presence of SLT-aware options (--sdk-package-path, --sdk-extensions)."
         + " This is primarily intended for debugging or reporting in CI flows as a layer of tool assistance"
         + " to ensure a command is using what a someone is actually expecting it to be using based on the command inputs.")
public final class UcCliSltSummary implements Callable<Integer> {

    @CommandLine.Mixin
    private BaseOptions cliConfig;

    @CommandLine.Mixin
    private CliSdk     sdkBase;

    @CommandLine.Mixin
    private CliSlcSdk  ptcSdkBase;

    /**
     * Filled in by picocli with the enclosing command, which builds the output handle from
     * cliConfig.
     */
    @CommandLine.ParentCommand
    private CliRoot    root;

    /**
     * Non-zero exit code that tells the caller to use summarise-sdk, because this command has
     * nothing SLT-specific to show.
     */
    public static final int EXIT_PREFER_SUMMARISE_SDK = 5;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        if (!sdkBase.isSltEnabled()) {
            feedback.out().println("No slt-aware options detected -- just use summarise-sdk instead or add slt-aware options.");
            return EXIT_PREFER_SUMMARISE_SDK;
        }
        // SDK warnings are suppressed here, and an SDK that cannot be loaded ends the command with
        // SdkRequiredException.
        final IUcSdk sdk = ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                                     .orElseThrow(SdkRequiredException::new);
        return summariseSlt(sdk, feedback);
    }

    public Integer summariseSlt(IUcSdk sdk, ICliOutput feedback) {
        // The extension list is computed from the SDK options, so it is the same list other
        // commands would resolve.
        ImmutableList<Path> extensionLocations = sdkBase.calculatedExtensionLocations(feedback);
        int returnCode = IApplication.EXIT_OK;
        // A single worker thread is shared by every loadSlce call in the loop and is shut down
        // once the loop ends.
        ExecutorService parsePool = Executors.newFixedThreadPool(1);
        List<IUcSdkExtensionId> foundExtensions = new ArrayList<>();
        for (Path extLoc : extensionLocations) {
            Path slce = CliSdk.checkForExtension(extLoc, feedback);
            // A location that does not resolve sets the return code to 1, but the remaining
            // locations are still checked.
            if (slce == null) {
                feedback.out().println("Passed extension location " + extLoc + " does not resolve to a valid .slce file and will cause failures if used in other commands that make use of extension listings.");
                returnCode = 1;
                continue;
            }
            try {
                Optional<CliSdk.RequestedSdkExtension> loaded = CliSdk.loadSlce(slce, sdk.framework(), parsePool, feedback);
                loaded.ifPresent(ext -> foundExtensions.add(ext.id()));
            } catch (IOException e) {
                // An I/O failure is logged as a user error and the loop moves on to the next
                // location, so the extension is simply missing from the list.
                feedback.unifiedLogger().userError("Passed extension location " + extLoc + " had I/O errors being parsed: " + e.getMessage(), e);
            }
        }
        parsePool.shutdown();

        CliSessionData session = feedback.session();
        feedback.out().println(session.colourIfNeeded("~~~~ Found SDK ~~~~", CliColour.YELLOW));
        UcCliSdkSummary.printSdkInformation(sdk, feedback);

        if (!foundExtensions.isEmpty()) {
            feedback.out().println(session.colourIfNeeded("~~~~ Extensions Requested ~~~~", CliColour.YELLOW));
            Iterator<IUcSdkExtensionId> foundExtIter = foundExtensions.iterator();
            while (foundExtIter.hasNext()) {
                IUcSdkExtensionId foundExt = foundExtIter.next();
                feedback.out().println("Name   : " + foundExt.name());
                feedback.out().println("Version: " + foundExt.version());
                // Prints a blank line only between entries. For two extensions the output is
                // Name/Version, a blank line, then Name/Version, with no trailing blank line.
                if (foundExtIter.hasNext()) {
                    feedback.out().println();
                }
            }
        }

        // EXIT_OK is an Integer, so it is unboxed before comparing it with the int return code.
        if (returnCode != IApplication.EXIT_OK.intValue()) {
            feedback.out().println(session.colourIfNeeded("~~~~ Issues ~~~~", CliColour.RED));
            feedback.out().println("There were some loading issues when attempting to present all the SLT information. Correct them before using the sdk/extensions with other commands. Issues should have already been printed above. If not, check the logs for more information.");
        }

        return returnCode;
    }

}
