// Stand-in for the host platform: the id and label that components and projects share.
package com.pelnelio.ss.framework.uc.core.api;

public interface IUcSharedMetadata {

    String id();

    String label();

    // Members the uc> console (003) calls.
    default String name() {
        return id();
    }
}
