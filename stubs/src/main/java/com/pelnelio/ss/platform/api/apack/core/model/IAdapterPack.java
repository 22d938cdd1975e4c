// Stand-in for the host platform: an adapter pack (a folder describing an external tool).
package com.pelnelio.ss.platform.api.apack.core.model;

import java.io.File;

public interface IAdapterPack {

    Source source();

    /** The pack's id, as its apack.json names it. */
    String id();

    /** The pack's folder; null when it has none. */
    File root();

    String label();

    FunctionType[] functionTypes();

    /** The function of that type; null when the pack has none. */
    IAdapterPackFunction function(FunctionType type);

    enum Source {
        BUILT_IN, EXTERNAL
    }
}
