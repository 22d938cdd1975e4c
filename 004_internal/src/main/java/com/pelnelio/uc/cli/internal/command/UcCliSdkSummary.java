/*
 * Prints a summary of a loaded SLC SDK. It first shows the parent SDK's label and version next to
 * the SLC SDK's own label and version. It then lists every protocol registered for that parent
 * SDK, with its label, version and install location relative to the SDK. call() loads the SDK
 * through the mixins, hands it to printSdkInformation, and stops early when there is no parent
 * SDK. The private helpers share one style: green headers, and yellow field labels followed by
 * plain values, with colour applied only as the session requires.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDKUtils;
import com.pelnelio.ss.platform.api.sdk.core.protocol.IProtocolDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.Protocol;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.ParentCommand;

import static com.pelnelio.uc.cli.internal.model.ShowSdkWarnings.DO_NOT_SHOW_WARNINGS;
import static org.eclipse.equinox.app.IApplication.EXIT_OK;

/**
 * Represents the introspection command allowing one to fetch the available information on a given sdk.
 *
 */
@Command(name = "summarize-sdk",
        aliases = "summarise-sdk",
        description = "Prints a summary of the input SDK")
public class UcCliSdkSummary implements Callable<Integer> {


    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;
    @Mixin
    private CliSlcSdk ptcSdkBase;

    @ParentCommand
    private CliRoot root;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);

        // Loading fails fast: an empty result from the SLC SDK loader throws SdkRequiredException
        // instead of returning an exit code. SDK warnings are suppressed for this summary.
        IUcSdk sdk = ptcSdkBase.loadPtcSdk(feedback, sdkBase, DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);
        ISDKDescriptor parentSdk = printSdkInformation(sdk, feedback);
        // A null parent means only the SLC SDK id was printed, so there is no SDK to query for
        // protocols, and the command still exits successfully.
        if (parentSdk == null) {
            return EXIT_OK;
        }
        // When no protocols are registered for the parent SDK, the protocols header is skipped
        // entirely and nothing more is printed.
        IProtocolDescriptor[] protocols = Protocol.registry().getForSDK(parentSdk);
        if (protocols.length > 0) {
            printHeader(feedback, "--------- Protocols ---------");
            Stream.of(protocols)
                    .forEach(p -> {
                        println(feedback, "- Protocol: ", p.getLabel());
                        println(feedback, "- Version: ", p.getVersionLabel());
                        println(feedback, "- Relative Location: ", getRelativeLoc(parentSdk, p));
                        feedback.out().println("");
                    });
        }
        return EXIT_OK;
    }

    /**
     * Returns the parent SDK so the caller can keep using it. When the SLC SDK has no parent SDK,
     * it prints just the id and returns null.
     */
    public static ISDKDescriptor printSdkInformation(IUcSdk sdk, ICliOutput feedback) {
        ISDKDescriptor parentSdk = sdk.parentSdk();

        if (parentSdk == null) {
            feedback.out().println("SLC .slcs detected, but no real Simplicity Studio sdk detected. Only printing id: " + sdk.getId());
            return null;
        }
        printHeader(feedback, "--------- SDK ---------");
        println(feedback, "SDK Label: ", SDKUtils.getSimpleLabelWithVersion(parentSdk));
        println(feedback, "SDK Version: ", parentSdk.getVersionLabel());
        feedback.out().println("");
        println(feedback, "SLC SDK Label: ", sdk.getLabel());
        println(feedback, "SLC SDK Version: ", sdk.getVersionLabel());
        feedback.out().println("");
        return parentSdk;
    }

    /**
     * Never throws. If either install path cannot be read, or relativising the protocol path
     * against the SDK path gives an empty result, a bracketed placeholder is returned so the
     * protocol row is still printed.
     */
    private static String getRelativeLoc(ISDKDescriptor parentSdk, IProtocolDescriptor protocol) {
        try {
            Path sdkPath = parentSdk.getInstallationPath().toFile().toPath();
            Path protoPath = protocol.getInstallationPath().toFile().toPath();
            return FileUtils.tryRelativise(sdkPath, protoPath).map(String::valueOf).orElse("<Error relativizing install paths>");
        } catch (IOException e) {
            return "<Error loading install paths>";
        }
    }

    /**
     * Headers are coloured green only when the session calls for colouring; otherwise the plain
     * header text is printed.
     */
    private static void printHeader(ICliOutput feedback, String header) {
        CliSessionData session = feedback.session();
        feedback.out().println(session.colourIfNeeded(header, CliColour.GREEN));
    }

    private static void println(ICliOutput feedback, String label, String info) {
        CliSessionData session = feedback.session();
        // Only the label is coloured yellow; the value is appended unstyled directly after it, so
        // any spacing must come from the label string.
        String output = new StringBuilder(session.colourIfNeeded(label, CliColour.YELLOW))
                .append(info)
                .toString();
        feedback.out().println(output);
    }

}
