// Stand-in for the host platform: the setups (configurators) the host offers, one per adapter pack.
package com.pelnelio.ss.framework.uc.core.api.setup;

import com.ember.workbench.app_framework.setup.ISetup;
import com.ember.workbench.app_framework.ui.IConfigurationWidget;
import com.pelnelio.ss.framework.uc.api.core.IAdapterPackAc;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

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

    /**
     * @return the setup (configuration tool) that generates files with the given extension: the one whose adapter
     *         pack lists it (with or without the dot) in its studio property "extensions", separated by commas
     */
    public Optional<SetupId> findSetupForExtension(String extension) {
        String wanted = extension.startsWith(".") ? extension.substring(1) : extension;
        return setups().entrySet().stream()
                .filter(e -> ((ApackSetup) e.getValue()).packs().stream().anyMatch(p -> p instanceof ExternalAdapterPack x
                        && List.of(String.valueOf(x.studioProperties().getOrDefault("extensions", "")).split("\\s*,\\s*")).contains(wanted)))
                .map(Map.Entry::getKey).findFirst();
    }

    /** @return the setups that configure adapter packs */
    public Collection<IUcSetup<?>> advancedConfigurators() {
        return setups().values();
    }

    /** One setup {@code apack_<id>} per adapter pack id, holding the packs of that id (one per contributing SDK). */
    private Map<SetupId, IUcSetup<?>> setups() {
        Map<SetupId, List<IAdapterPack>> packs = new LinkedHashMap<>();
        for (IAdapterPack apack : AdapterPackManager.instance().adapterPacks()) {
            packs.computeIfAbsent(SetupId.get("apack_" + apack.id()), k -> new ArrayList<>()).add(apack);
        }
        Map<SetupId, IUcSetup<?>> setups = new LinkedHashMap<>();
        packs.forEach((id, list) -> setups.put(id, new ApackSetup(list)));
        return setups;
    }

    private record ApackSetup(List<IAdapterPack> packs) implements IUcSetup<IAdapterPack>, IAdapterPackAc, ISetup<IAdapterPack> {
        /** The pack contributed by that SDK, else one no SDK contributed; null when there is neither. */
        @Override
        public IAdapterPack apack(String sdkId) {
            IAdapterPack global = null;
            for (IAdapterPack pack : packs) {
                Object sdk = pack instanceof ExternalAdapterPack e ? e.studioProperties().get(AdapterPackManager.CONTRIBUTING_SDK) : null;
                if (sdkId.equals(sdk)) {
                    return pack;
                }
                if (sdk == null && global == null) {
                    global = pack;
                }
            }
            return global;
        }

        @Override
        public String[] sections() {
            return null;
        }

        /** A label per pack (its label and folder) and one line per function with its arguments: the pack's settings, read only. */
        @Override
        public IConfigurationWidget fillUiSection(Composite parent, SetupId id, FormToolkit toolkit, String section) {
            for (IAdapterPack pack : packs) {
                new Label(parent, SWT.LEFT).setText(pack.label() + (pack.root() != null ? " (" + pack.root() + ")" : ""));
                for (FunctionType type : pack.functionTypes()) {
                    new Label(parent, SWT.LEFT).setText("  " + type.id() + " " + String.join(" ", pack.function(type).arguments()));
                }
            }
            return null;
        }
    }
}
