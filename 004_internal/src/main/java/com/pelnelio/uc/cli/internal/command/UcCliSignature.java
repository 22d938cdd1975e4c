package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

/**
 * This represents the command group allowing the user to interact with the signature/signing operations provided by
 * the platform.
 *
 */
@Command(name = "signature",
        description = "Groups signing and verification commands.",
        subcommands = {
                UcCliSignatureSign.class,
                UcCliSignatureVerify.class,
                UcCliSignatureTrust.class,
                UcCliSignatureDisavow.class
        })
public final class UcCliSignature implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @ParentCommand
    private CliRoot root;

    @Spec
    CommandSpec spec;

    // Subcommands call this so their output uses this group's BaseOptions.
    public ICliOutput session() {
        return root.feedback(cliConfig);
    }

    @Override
    public Integer call() {
        // Invoking the group without a subcommand only prints usage and returns 1.
        spec.commandLine().usage(spec.commandLine().getOut());
        return 1;
    }

    /**
     * Helper to get the sdk descriptor, providing a message if this is not possible.
     * @param sdkBase the sdk loader
     * @param feedback the output handle
     * @return the found sdk descriptor, exiting early with an error message if not possible for a known reason.
     */
    public ISDKDescriptor getDescriptor(CliSdk sdkBase, ICliOutput feedback) {
        // No SDK given throws SdkRequiredException. A path that is given but is not a valid SDK
        // prints an error and returns null, which every subcommand maps to exit 1.
        SdkDescriptorWithPath sdkContainer =
                sdkBase.loadSdkDescriptor(feedback)
                        .orElseThrow(SdkRequiredException::new);

        if (sdkContainer.sdkDescriptor().isEmpty()) {
            feedback.err().println(
                    "An sdk path is defined at " + sdkContainer.sdkLocation() + " but this is not a valid sdk. ");
            return null;
        }

        return sdkContainer.sdkDescriptor().get();
    }
}
