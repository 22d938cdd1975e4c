// Stand-in for the host platform: an SDK framework plus the SDK extensions a project asks for.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class UcProjectFramework implements IUcProjectFramework {

    private final IUcFramework parent;
    private final Map<IUcSdkExtensionId, IUcAdditionalFramework> extensions = new LinkedHashMap<>();

    private UcProjectFramework(IUcFramework parent, Collection<? extends IUcAdditionalFramework> extensions) {
        this.parent = parent;
        extensions.forEach(e -> this.extensions.put(e.extensionId(), e));
    }

    /** The parent's components come first, then those of the given extensions, in order; the stand-in does not use flag. */
    public static IUcProjectFramework createWithSdkExtensions(IUcFramework parent, Collection<? extends IUcAdditionalFramework> extensions,
            boolean flag) {
        return new UcProjectFramework(parent, extensions);
    }

    @Override
    public IUcFramework parentFramework() {
        return parent;
    }

    @Override
    public String name() {
        return parent.name();
    }

    @Override
    public String version() {
        return parent.version();
    }

    @Override
    public int specVersion() {
        return parent.specVersion();
    }

    @Override
    public Optional<IUcComponent> findComponent(String id) {
        return allComponents().filter(c -> c.id().equals(id)).findFirst();
    }

    @Override
    public Map<IUcSdkExtensionId, IUcAdditionalFramework> sdkExtensions() {
        return Collections.unmodifiableMap(extensions);
    }

    @Override
    public Optional<IUcFrameworkCommon> frameworkForComponent(String id) {
        if (parent.findComponent(id).isPresent()) {
            return Optional.of(parent);
        }
        return extensions.values().stream().filter(e -> e.allComponents().anyMatch(c -> c.id().equals(id)))
                .<IUcFrameworkCommon>map(e -> e).findFirst();
    }

    @Override
    public File directory() {
        return parent.directory();
    }

    @Override
    public IUcSdkReference frameworkReference() {
        return parent.frameworkReference();
    }

    @Override
    public SdkSemanticVersion semVersion() {
        return parent.semVersion();
    }

    @Override
    public String frameworkId() {
        return parent.frameworkId();
    }

    @Override
    public Stream<IUcComponent> allComponents() {
        return Stream.concat(parent.allComponents(), extensions.values().stream().flatMap(IUcAdditionalFramework::allComponents));
    }
}
