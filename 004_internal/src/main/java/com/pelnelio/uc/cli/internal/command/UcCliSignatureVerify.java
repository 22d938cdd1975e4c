/*
 * Implements the hidden verify subcommand. It resolves the SDK descriptor via the parent signature
 * group, applies the signing optimisation options, and asks the platform security checkpoint for
 * the SDK's security details while reporting progress. It then prints the signature and
 * certificate descriptions as styled text and reports whether the trust storage trusts the
 * location. A summary is written only if requested. It exits 0 when either the signature check or
 * the trust storage trusts the SDK.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;
import com.pelnelio.ss.platform.api.security.core.ISecuritySummary;
import com.pelnelio.ss.platform.api.security.core.ISignatureCheckedSecurity;
import com.pelnelio.ss.platform.api.security.core.RichText;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.security.CliInternalSignOptimisation;
import com.pelnelio.uc.cli.internal.command.mixin.security.FileSummaryOutputMixin;
import com.pelnelio.uc.cli.internal.command.util.FeedbackProgressMonitor;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.ParentCommand;

import static org.eclipse.equinox.app.IApplication.EXIT_OK;

@Command(name = "verify",
        hidden = true,
        description = "Verifies that a given sdk or extension was signed with a trusted Silicon Labs certificate. This" +
                " verification process may implicitly take place as well in other contexts where it is relevant." +
                " Returns 0 if either the sdk has a valid signature, or it is considered trusted by the system already. ")
public class UcCliSignatureVerify implements Callable<Integer> {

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

    @Override
    public Integer call() {
        ICliOutput feedback = signatureCommand.session();

        ISDKDescriptor descriptor = signatureCommand.getDescriptor(sdkBase, feedback);
        if (descriptor == null) {
            return 1;
        }

        // Applied before the checkpoint call so the options affect the verification run.
        cmdOptimisation.apply();
        try {
            FeedbackProgressMonitor monitor = new FeedbackProgressMonitor(feedback);
            feedback.out().println("Beginning verifying of " + descriptor.getInstallationPath().toString());
            // The supplier passed here always returns true.
            ISecuritySummary details = ISecurityCheckpoint.instance().securityDetailsFor(descriptor, () -> true, monitor);
            // The cast assumes the checkpoint returns signature-checked details for an SDK
            // descriptor; any other summary type throws ClassCastException.
            ISignatureCheckedSecurity summary = (ISignatureCheckedSecurity) details;
            reportSignature(summary, feedback);
            reportTrust(summary, descriptor, feedback);
            fSummary.writeSummaryIfRequested(summary.state().summary(), feedback);
            // Either source of trust is enough. An unsigned SDK whose location is in the trust
            // storage still exits 0, while one trusted by neither exits 1.
            return (summary.isTrusted() || summary.trustStorage().isTrusted(descriptor)) ? EXIT_OK : 1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Prints the check's description first, then the certificate description, both as styled
     * segments.
     */
    private void reportSignature(ISignatureCheckedSecurity summary, ICliOutput feedback) {
        printRichText(feedback, summary.description());
        printRichText(feedback, summary.getCertificateDescription());
    }

    /**
     * Segments are printed with print rather than println, so consecutive segments join on one
     * line and any line breaks must come from the text itself.
     */
    private void printRichText(ICliOutput feedback, ImmutableList<RichText> richTexts) {
        for (RichText richTxt : richTexts) {
            String text;
            CliColour color = getColour(richTxt);
            if (color == null) {
                text = richTxt.text();
            } else {
                text = feedback.session().colourIfNeeded(richTxt.text(), color);
            }
            feedback.out().print(text);
        }
    }

    /**
     * Maps each known style to a colour. Any style not listed yields null, which printRichText
     * treats as plain, uncoloured text.
     */
    private CliColour getColour(RichText text) {
        switch (text.style()) {
            case ERROR:
                return CliColour.RED;
            case WARNING:
                return CliColour.YELLOW;
            case SUCCESS:
                return CliColour.GREEN;
            case HIGHLIGHT:
                return CliColour.BLUE;
        }
        return null;
    }

    /**
     * Reports only the trust storage's view, independent of the signature result: a magenta
     * question followed by an indented magenta Yes or No.
     */
    private void reportTrust(ISignatureCheckedSecurity summary, ISignable sdkDesc, ICliOutput feedback) {
        ITrustedDescriptorStorage trust = summary.trustStorage();
        feedback.out().println(feedback.session().colourIfNeeded("Is this location trusted even if unsigned or broken " +
                "signature?", CliColour.MAGENTA));
        feedback.out().println("  " + (trust.isTrusted(sdkDesc) ?
                feedback.session().colourIfNeeded("Yes", CliColour.MAGENTA) :
                feedback.session().colourIfNeeded("No", CliColour.MAGENTA)));
    }
}
