// Stand-in for the host platform: an extension framework made from components given in code.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

final class UcCustomFramework extends UcFileFramework implements IUcAdditionalFramework {

    /** Named name, with the version of the framework it sits beside and a folder of its own below that one's: none of its files are this one's. */
    UcCustomFramework(IUcFramework framework, String name, Collection<IUcComponent> components) {
        super(new File(framework.directory(), name), UcSdkReference.createWithSemver(name, framework.semVersion()), name, framework.specVersion());
        components.forEach(this::add);
    }

    @Override
    public Optional<IUcComponent> findByUnmangledId(String id) {
        return allComponents().filter(c -> UcAdditionalFrameworkUtils.unmangleIdIfNeeded(c.id()).equals(id)).findFirst();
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
