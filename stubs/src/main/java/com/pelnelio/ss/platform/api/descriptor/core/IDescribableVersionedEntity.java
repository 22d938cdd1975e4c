// Stand-in for the host platform: an entity known by an id (an SDK, a descriptor).
package com.pelnelio.ss.platform.api.descriptor.core;

public interface IDescribableVersionedEntity {

    String getId();
}
