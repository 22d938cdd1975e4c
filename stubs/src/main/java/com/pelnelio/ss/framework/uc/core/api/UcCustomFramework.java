// Stand-in for the host platform: an extension framework made from components given in code.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

final class UcCustomFramework implements IUcAdditionalFramework {

    private final IUcFramework framework;
    private final UcSdkReference reference;
    private final List<IUcComponent> components;

    /** Named name, with the version of the framework it sits beside. */
    UcCustomFramework(IUcFramework framework, String name, Collection<IUcComponent> components) {
        this.framework = framework;
        this.reference = UcSdkReference.createWithSemver(name, framework.semVersion());
        this.components = List.copyOf(components);
    }

    @Override
    public Optional<IUcComponent> findByUnmangledId(String id) {
        return components.stream().filter(c -> UcAdditionalFrameworkUtils.unmangleIdIfNeeded(c.id()).equals(id)).findFirst();
    }

    @Override
    public IUcSdkExtensionId extensionId() {
        return reference;
    }

    @Override
    public String name() {
        return reference.name();
    }

    @Override
    public String version() {
        return reference.version().toString();
    }

    @Override
    public int specVersion() {
        return framework.specVersion();
    }

    @Override
    public Optional<IUcComponent> findComponent(String id) {
        return components.stream().filter(c -> c.id().equals(id)).findFirst();
    }

    @Override
    public Map<IUcSdkExtensionId, IUcAdditionalFramework> sdkExtensions() {
        return Map.of();
    }

    @Override
    public Optional<IUcFrameworkCommon> frameworkForComponent(String id) {
        return findComponent(id).map(c -> this);
    }

    @Override
    public File directory() {
        return framework.directory();
    }

    @Override
    public IUcSdkReference frameworkReference() {
        return reference;
    }

    @Override
    public SdkSemanticVersion semVersion() {
        return reference.version();
    }

    @Override
    public String frameworkId() {
        return reference.name();
    }

    @Override
    public Stream<IUcComponent> allComponents() {
        return components.stream();
    }
}
