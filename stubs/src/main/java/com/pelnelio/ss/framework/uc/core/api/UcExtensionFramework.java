// Stand-in for the host platform: the framework of an SDK extension (.slce); its component ids are mangled with the extension id.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.io.File;
import java.util.Map;
import java.util.Optional;

public final class UcExtensionFramework extends UcFileFramework implements IUcAdditionalFramework {

    private IUcFramework parent;

    UcExtensionFramework(File directory, UcSdkReference reference, String label) {
        super(directory, reference, label, 0);
    }

    /** The SDK the extension is bundled with; empty for an extension loaded on its own. */
    public Optional<IUcFramework> parent() {
        return Optional.ofNullable(parent);
    }

    void setParent(IUcFramework parent) {
        this.parent = parent;
    }

    @Override
    public Optional<IUcComponent> findByUnmangledId(String id) {
        return findComponent(UcAdditionalFrameworkUtils.mangleIdIfNeeded(id, ImmutableSdkExtensionSoftReference.make(name())));
    }

    @Override
    public IUcSdkExtensionId extensionId() {
        return (UcSdkReference) frameworkReference();
    }

    @Override
    public Map<IUcSdkExtensionId, IUcAdditionalFramework> sdkExtensions() {
        return Map.of();
    }

    @Override
    public Optional<IUcFrameworkCommon> frameworkForComponent(String id) {
        return findComponent(id).map(c -> this);
    }
}
