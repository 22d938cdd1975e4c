// Stand-in for the host platform: the security checkpoint.
package com.pelnelio.ss.platform.api.security.core;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;
import com.pelnelio.ss.platform.api.security.core.trust.TrustedStorageManager;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;

final class SecurityCheckpoint implements ISecurityCheckpoint {

    static final SecurityCheckpoint INSTANCE = new SecurityCheckpoint();

    private SecurityCheckpoint() {
    }

    @Override
    public ITrustedDescriptorStorage trustedStorage() {
        return TrustedStorageManager.instance();
    }

    @Override
    public ISigningResult sign(ISDKDescriptor descriptor, Path privateKey, Path certificate, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public ISecuritySummary securityDetailsFor(ISignable descriptor, BooleanSupplier checkSignature, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
