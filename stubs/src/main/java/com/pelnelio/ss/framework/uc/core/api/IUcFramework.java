// Stand-in for the host platform: a parsed SDK (its components and its SDK extensions).
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.util.Map;
import java.util.Optional;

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
}
