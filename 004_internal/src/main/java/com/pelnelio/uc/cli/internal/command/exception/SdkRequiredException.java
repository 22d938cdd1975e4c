/*
 * Message-only error for a missing SDK location, mapping to exit code -2; its text points to
 * --sdk, the persisted configuration command and the SLT options.
 */
package com.pelnelio.uc.cli.internal.command.exception;

public class SdkRequiredException extends CliMessageOnlyException {
    private static final long serialVersionUID = -8677691422132584617L;

    public SdkRequiredException() {
        super("No SDK: Use --sdk to set the sdk location or 'configuration --sdk <location>' to do so "
                + "for all future commands first. If using SLT methods, use '--sdk-package-path' and/or ensure you "
                + "are using an SLT Configuration file with the applicable options.", -2);
    }
}
