// Stand-in for the host platform: the setups (configurators) the host offers, one per adapter pack.
package com.pelnelio.ss.framework.uc.core.api.setup;

import com.pelnelio.ss.framework.uc.api.core.IAdapterPackAc;
import com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack.AdapterPackAcUtils;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class UcSetupModel {
    private static final UcSetupModel INSTANCE = new UcSetupModel();

    private UcSetupModel() {
    }

    public static UcSetupModel instance() {
        return INSTANCE;
    }

    public Optional<IUcSetup<?>> setup(SetupId id) {
        return Optional.ofNullable(findSetup(id));
    }

    /** @return the setup with that id, or null */
    public IUcSetup<?> findSetup(SetupId id) {
        return setups().get(id);
    }

    public Collection<SetupId> standaloneSetups() {
        return setups().keySet();
    }

    /** @return the setup (configuration tool) that generates files with the given extension */
    public Optional<SetupId> findSetupForExtension(String extension) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the setups that configure adapter packs */
    public Collection<IUcSetup<?>> advancedConfigurators() {
        return setups().values();
    }

    private Map<SetupId, IUcSetup<?>> setups() {
        Map<SetupId, IUcSetup<?>> setups = new LinkedHashMap<>();
        for (IAdapterPack apack : AdapterPackManager.instance().adapterPacks()) {
            setups.put(SetupId.get("apack_" + AdapterPackAcUtils.cliKey(apack)), new ApackSetup(apack));
        }
        return setups;
    }

    private record ApackSetup(IAdapterPack pack) implements IUcSetup<IAdapterPack>, IAdapterPackAc {
        @Override
        public IAdapterPack apack(String sdkId) {
            return pack;
        }
    }
}
