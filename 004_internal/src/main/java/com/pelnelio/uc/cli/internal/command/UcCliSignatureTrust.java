/*
 * Implements the trust subcommand under the signature group. It resolves the SDK descriptor
 * through the parent command, then delegates marking it trusted to SignatureTrustOrDisavow,
 * configured by the shared trust options mixin.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.UcCliTrustMixin;
import com.pelnelio.uc.cli.internal.command.trust.SignatureTrustOrDisavow;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.ParentCommand;

@Command(name = "trust",
        description = "trusts the sdk or extension at the given location, even if it is unsigned. With further options," +
                " this can even trust extensions with invalid signatures. This is only intended for trusting extensions" +
                " that don't or otherwise cannot have a signature. For non-extension-development operation, prefer the " +
                "sign/verify flow.")
public class UcCliSignatureTrust implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    /**
     * The parent group provides the output handle and the descriptor lookup used in call().
     */
    @ParentCommand
    private UcCliSignature signatureCommand;

    @Mixin
    private UcCliTrustMixin trustMixin;

    @Override
    public Integer call() {
        ICliOutput feedback = signatureCommand.session();
        ISDKDescriptor descriptor = signatureCommand.getDescriptor(sdkBase, feedback);
        // Null means the SDK path was invalid and has already been reported, so exit with 1
        // without changing trust state.
        if (descriptor == null) {
            return 1;
        }

        // The exit code is whatever doTrust returns.
        return new SignatureTrustOrDisavow(trustMixin, descriptor, feedback).doTrust();
    }
}
