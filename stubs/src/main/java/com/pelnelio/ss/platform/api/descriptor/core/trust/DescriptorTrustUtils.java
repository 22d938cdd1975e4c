// Stand-in for the host platform: the trust state of SDK descriptors.
package com.pelnelio.ss.platform.api.descriptor.core.trust;

import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;

import org.eclipse.core.runtime.IProgressMonitor;

public final class DescriptorTrustUtils {

    private DescriptorTrustUtils() {
    }

    /** True when the trust store trusts the SDK. */
    public static boolean hasValidTrustState(ISDKDescriptor descriptor, SDK manager, IProgressMonitor monitor) {
        return ISecurityCheckpoint.instance().trustedStorage().isTrusted(descriptor);
    }

    /** Trust is read from the trust store on each question, so there is no state to set up. */
    public static void setupTrustState(ISDKDescriptor descriptor, SDK manager, IProgressMonitor monitor) {
    }
}
