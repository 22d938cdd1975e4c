/*
 * Implements the disavow subcommand under the signature group. It resolves the SDK descriptor
 * through the parent command, then delegates the removal of trust to SignatureTrustOrDisavow,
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

@Command(name = "disavow",
        description = "Removes the given sdk or extension as part of the set of trusted extensions. " +
                "Depending on further options to this method, this will either be disavowed from trusted unsigned " +
                "extensions, or implicitly trusted signed ones (which will force them to be revalidated next time" +
                " they are used)")
public class UcCliSignatureDisavow implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    /**
     * The parent group supplies both the output handle and the descriptor lookup used in call().
     */
    @ParentCommand
    private UcCliSignature signatureCommand;

    @Mixin
    private UcCliTrustMixin trustMixin;

    @Override
    public Integer call() {
        ICliOutput feedback = signatureCommand.session();
        ISDKDescriptor descriptor = signatureCommand.getDescriptor(sdkBase, feedback);
        // A null descriptor means an invalid SDK path was already reported, so the command returns
        // 1 without touching trust state.
        if (descriptor == null) {
            return 1;
        }

        // The exit code is whatever doDisavow returns.
        return new SignatureTrustOrDisavow(trustMixin, descriptor, feedback).doDisavow();
    }
}
