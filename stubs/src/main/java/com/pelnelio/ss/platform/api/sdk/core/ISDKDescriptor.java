// Stand-in for the host platform: the platform descriptor of an SDK (its `.properties` file).
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;

public interface ISDKDescriptor extends IVersionedDescriptor, ISignable {
}
