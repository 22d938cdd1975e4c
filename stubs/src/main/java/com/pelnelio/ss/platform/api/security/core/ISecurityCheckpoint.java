// Stand-in for the host platform: signing, signature checks and the trust store.
package com.pelnelio.ss.platform.api.security.core;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISecurityCheckpoint {

    static ISecurityCheckpoint instance() {
        return SecurityCheckpoint.INSTANCE;
    }

    ITrustedDescriptorStorage trustedStorage();

    /** Signs the files of the SDK with the private key; the certificate goes with the signature. */
    ISigningResult sign(ISDKDescriptor descriptor, Path privateKey, Path certificate, IProgressMonitor monitor) throws IOException;

    ISecuritySummary securityDetailsFor(ISignable descriptor, BooleanSupplier checkSignature, IProgressMonitor monitor) throws IOException;
}
