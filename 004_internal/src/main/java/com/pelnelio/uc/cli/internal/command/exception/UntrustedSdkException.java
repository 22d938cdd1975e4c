/*
 * Message-only error with exit code -11 whose text suggests the trust command for the rejected
 * SDK's absolute installation path.
 */
package com.pelnelio.uc.cli.internal.command.exception;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.IOException;

public class UntrustedSdkException extends CliMessageOnlyException {
    private static final long serialVersionUID = -8677691422132584617L;

    public UntrustedSdkException(ISDKDescriptor sdkDesc) {
        super("Untrusted SDK: Refusing to continue. If you trust the developers of this SDK, use 'slc signature trust --sdk \"" + determinePath(sdkDesc) + "\"' to trust this SDK.", -11);
    }
    
    /**
     * If the installation path cannot be made absolute, a placeholder goes into the suggested
     * command, so an IOException does not escape while the message is built.
     */
    private static String determinePath(ISDKDescriptor sdkDesc) {
        try {
            return sdkDesc.getInstallationPath().makeAbsolute().toString();
        } catch (IOException e) {
            return "<sdk_installation_path>";
        }
    }
}
