// Stand-in for the host platform: the hardware metadata a component (.slcc) declares.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

import java.util.Optional;

public interface IUcMetadata {
    Optional<IUcMetaDevice> device();

    Optional<IUcMetaBoard> board();

    Optional<IUcMetaToolchain> toolchain();

    Optional<IUcMetaKit> kit();

    Optional<IUcMetaPintool> pintool();
}
