// Stand-in for the host platform: the framework of one SDK extension.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.util.Collection;
import java.util.Optional;

public interface IUcAdditionalFramework extends IUcFramework {

    /** Finds a component by its id as written in the extension (not mangled with the extension). */
    Optional<IUcComponent> findByUnmangledId(String id);

    IUcSdkExtensionId extensionId();

    /** An extension named name, beside the framework, that holds the given components. */
    static IUcAdditionalFramework createWithCustoms(IUcFramework framework, String name, Collection<IUcComponent> components) {
        return new UcCustomFramework(framework, name, components);
    }
}
