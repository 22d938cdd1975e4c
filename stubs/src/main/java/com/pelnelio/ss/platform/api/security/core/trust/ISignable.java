// Stand-in for the host platform: a descriptor that can be signed and trusted (SDK, extension).
package com.pelnelio.ss.platform.api.security.core.trust;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;

public interface ISignable extends IVersionedDescriptor {
}
