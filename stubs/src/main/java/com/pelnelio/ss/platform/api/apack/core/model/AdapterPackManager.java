// Stand-in for the host platform: the adapter packs known to the host.
package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.Collection;

public final class AdapterPackManager {

    private static final AdapterPackManager INSTANCE = new AdapterPackManager();

    private AdapterPackManager() {
    }

    public static AdapterPackManager instance() {
        return INSTANCE;
    }

    public Collection<IAdapterPack> adapterPacks() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
