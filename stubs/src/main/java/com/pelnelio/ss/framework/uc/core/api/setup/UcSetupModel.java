// Stand-in for the host platform: the setups (configurators) the host offers.
package com.pelnelio.ss.framework.uc.core.api.setup;

import java.util.Collection;
import java.util.Optional;

public final class UcSetupModel {
    private static final UcSetupModel INSTANCE = new UcSetupModel();

    private UcSetupModel() {
    }

    public static UcSetupModel instance() {
        return INSTANCE;
    }

    public Optional<IUcSetup<?>> setup(SetupId id) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the setups that configure adapter packs */
    public Collection<IUcSetup<?>> advancedConfigurators() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
