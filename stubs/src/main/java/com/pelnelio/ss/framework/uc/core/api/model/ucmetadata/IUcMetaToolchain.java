// Stand-in for the host platform: the toolchain part of a component's metadata.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

import java.util.Optional;

public interface IUcMetaToolchain {
    Optional<String> id();

    Optional<String> variant();
}
