// Stand-in for the host platform: the adapter packs known to the host.
package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdapterPackManager {

    private static final AdapterPackManager INSTANCE = new AdapterPackManager();

    private final List<IAdapterPack> packs = new CopyOnWriteArrayList<>();

    private AdapterPackManager() {
    }

    public static AdapterPackManager instance() {
        return INSTANCE;
    }

    public Collection<IAdapterPack> adapterPacks() {
        return packs;
    }
}
