// Stand-in for the host platform: the trust state of SDK descriptors.
package com.pelnelio.ss.platform.api.descriptor.core.trust;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public final class DescriptorTrustUtils {

    private DescriptorTrustUtils() {
    }

    /** True when the trust store trusts the SDK (or extension), or its signature is valid and covers its files as they are. */
    public static boolean hasValidTrustState(ISignable descriptor, SDK manager, IProgressMonitor monitor) {
        try {
            return ISecurityCheckpoint.instance().trustedStorage().isTrusted(descriptor)
                    || ISecurityCheckpoint.instance().securityDetailsFor(descriptor, () -> true, monitor).isTrusted();
        } catch (IOException e) {
            return false;
        }
    }

    /** Trust is read from the trust store on each question, so there is no state to set up. */
    public static void setupTrustState(ISDKDescriptor descriptor, SDK manager, IProgressMonitor monitor) {
    }
}
