// Stand-in for the host platform: gives the security checkpoint a descriptor manager trusts through.
package com.pelnelio.ss.platform.api.descriptor.core.trust;

import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;

public interface IDescriptorTrustHandler {

    ISecurityCheckpoint securityCheckpoint();
}
