// Stand-in for the host platform: the adapter packs known to the host.
package com.pelnelio.ss.platform.api.apack.core.model;

import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public final class AdapterPackManager {

    /** The studio property naming the SDK whose folder holds the pack. */
    public static final String CONTRIBUTING_SDK = "contributingSdk";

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

    /**
     * Called when the SDK manager registers an SDK: the packs of that SDK become the folders below its
     * installation folder that hold an {@code apack.json}, each with the SDK's id as contributingSdk.
     * Folders whose apack.json cannot be read are left out.
     */
    public void sdkRegistered(ISDKDescriptor sdk) {
        packs.removeIf(p -> p instanceof ExternalAdapterPack e && sdk.getId().equals(e.studioProperties().get(CONTRIBUTING_SDK)));
        try (Stream<Path> files = Files.walk(sdk.getInstallationPath().toPath())) {
            files.filter(f -> f.getFileName().toString().equals("apack.json")).sorted().forEach(f -> {
                try {
                    ExternalAdapterPack pack = new ExternalAdapterPack(f.getParent().toFile());
                    pack.studioProperties().put(CONTRIBUTING_SDK, sdk.getId());
                    packs.add(pack);
                } catch (IOException e) {
                    // not an adapter pack
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
