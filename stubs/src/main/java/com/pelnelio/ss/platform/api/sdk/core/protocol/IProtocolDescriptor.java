// Stand-in for the host platform: the descriptor of an SDK extension (id `uc.extension.<id>`).
package com.pelnelio.ss.platform.api.sdk.core.protocol;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;

public interface IProtocolDescriptor extends IVersionedDescriptor, ISignable {
}
