/*
 * Implements the hidden sign subcommand. It resolves the SDK descriptor via the parent signature
 * group, resolves the key and certificate paths, and applies the signing optimisation options. It
 * then asks the platform security checkpoint to sign the SDK, reporting progress to the CLI
 * output. The result's message is printed, its summary is written only if requested, and whether
 * it was signed decides the exit code.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;
import com.pelnelio.ss.platform.api.security.core.ISigningResult;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.security.CliInternalSignOptimisation;
import com.pelnelio.uc.cli.internal.command.mixin.security.FileSummaryOutputMixin;
import com.pelnelio.uc.cli.internal.command.util.FeedbackProgressMonitor;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import static org.eclipse.equinox.app.IApplication.EXIT_OK;

@Command(name = "sign",
        hidden = true,
        description = "Signs an sdk or extension with a provided certificate. " +
                "Be aware that " +
                "1) you may not sign the gsdk if you are not Silicon Labs. Doing so and distributing it is a violation " +
                "of the SDK Extension Partnership Agreement." +
                "2) check your agreement to confirm that you are following applicable policies if you plan on " +
                "distributing what you sign in any form.")
public class UcCliSignatureSign implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @Mixin
    private CliSdk sdkBase;

    @Mixin
    private CliInternalSignOptimisation cmdOptimisation;

    @Mixin
    private FileSummaryOutputMixin fSummary;

    @ParentCommand
    private UcCliSignature signatureCommand;

    /**
     * Both this and the certificate option are required, so picocli rejects the command line
     * before call() runs if either is missing.
     */
    @Option(names = {"-pk", "--private-key"},
            paramLabel = "PRIVATE_KEY_PATH",
            description = "Location of your private key, used to sign the extension. This must be the same private " +
                    "key that your public key certificate file derived from. (If you have version mismatch issues, " +
                    "you must convert your key to pkcs8 syntax.)",
            required = true)
    private String privateKeyPath;

    @Option(names = {"-cert", "--certificate"},
            paramLabel = "CERTIFICATE_PATH",
            description = "Location of your certificate. This should contain the public key extracted from your " +
                    "ECDSA private key, and it must have been signed by Silicon Labs.",
            required = true)
    private String publicCertPath;

    @Override
    public Integer call() {
        ICliOutput feedback = signatureCommand.session();

        ISDKDescriptor descriptor = signatureCommand.getDescriptor(sdkBase, feedback);
        // Null means the SDK path did not hold a valid SDK and the message is already printed, so
        // signing is not attempted.
        if (descriptor == null) {
            return 1;
        }

        // The raw option strings are resolved through the output handle into Path objects before
        // being passed to the checkpoint.
        Path privateKey = feedback.resolve(privateKeyPath);
        Path publicCert = feedback.resolve(publicCertPath);

        // Applied before the checkpoint is obtained, so the options are in effect for the whole
        // signing run.
        cmdOptimisation.apply();
        try {
            ISecurityCheckpoint checkpoint = ISecurityCheckpoint.instance();
            feedback.out().println("Beginning Signing of " + descriptor.getInstallationPath().toString());
            FeedbackProgressMonitor monitor = new FeedbackProgressMonitor(feedback);
            ISigningResult result = checkpoint.sign(descriptor, privateKey, publicCert, monitor);
            feedback.out().println(result.message());
            fSummary.writeSummaryIfRequested(result.summary(), feedback);
            // Exit codes are 0 when signed, 1 when the checkpoint reports it was not signed (or
            // when no descriptor was found above), and 2 for rejected input.
            return result.wasSigned() ? EXIT_OK : 1;
        } catch (IllegalArgumentException e) {
            feedback.out().println("Some supplied input data is incorrect: " + e.getLocalizedMessage());
            feedback.unifiedLogger().internalWarning("During call to sign: " + e.getLocalizedMessage(), e);
            return 2;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
