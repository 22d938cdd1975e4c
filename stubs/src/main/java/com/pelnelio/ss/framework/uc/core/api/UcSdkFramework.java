// Stand-in for the host platform: the framework of an SDK: the components of its .slcc files and its bundled extensions.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class UcSdkFramework extends UcFileFramework implements IUcCoreFramework {

    private final Map<IUcSdkExtensionId, IUcAdditionalFramework> extensions = new LinkedHashMap<>();

    UcSdkFramework(File directory, UcSdkReference reference, String label, int specVersion) {
        super(directory, reference, label, specVersion);
    }

    void addExtension(UcExtensionFramework extension) {
        extension.setParent(this);
        extensions.put(extension.extensionId(), extension);
    }

    @Override
    public Map<IUcSdkExtensionId, IUcAdditionalFramework> sdkExtensions() {
        return Collections.unmodifiableMap(extensions);
    }

    @Override
    public Optional<IUcFrameworkCommon> frameworkForComponent(String id) {
        if (findComponent(id).isPresent()) {
            return Optional.of(this);
        }
        return extensions.values().stream().filter(e -> e.findComponent(id).isPresent()).<IUcFrameworkCommon>map(e -> e).findFirst();
    }
}
