// Stand-in for the host platform: a compatibility test on descriptors or their ids.
package com.pelnelio.ss.platform.api.descriptor.core.compatibility;

public interface ICompatibilityQuery<T> {

    boolean isCompatibleWith(T descriptor);

    boolean isCompatibleWith(String id);
}
