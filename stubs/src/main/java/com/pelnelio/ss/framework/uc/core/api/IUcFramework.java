// Stand-in for the host platform: a parsed SDK (its components and its SDK extensions).
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface IUcFramework extends IUcFrameworkCommon {

    String version();

    /** The .slcs spec version. */
    int specVersion();

    Optional<IUcComponent> findComponent(String id);

    Map<IUcSdkExtensionId, IUcAdditionalFramework> sdkExtensions();

    default Optional<IUcAdditionalFramework> findSdkExtension(IUcSdkExtensionId id) {
        return Optional.ofNullable(sdkExtensions().get(id));
    }

    /** The framework (this one or one of its extensions) that holds the component. */
    Optional<IUcFrameworkCommon> frameworkForComponent(String id);

    // Members the uc> console (003) calls.
    default Optional<IUcComponent> findComponent(ComponentId id) {
        return findComponent(id.id());
    }

    default Stream<IUcComponent> stockComponents() {
        return allComponents();
    }
}
