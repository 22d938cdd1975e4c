// Stand-in for the host platform: an SDK known to the SDK manager.
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.IDescribableVersionedEntity;

public interface ISDK extends IDescribableVersionedEntity {
}
