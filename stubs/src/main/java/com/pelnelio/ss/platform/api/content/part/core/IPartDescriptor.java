// Stand-in for the host platform: the descriptor of a part (a device).
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;

public interface IPartDescriptor extends IVersionedDescriptor {
}
