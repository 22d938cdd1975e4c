// Stand-in for the host platform: the pin tool part of a component's metadata.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

import java.util.List;

public interface IUcMetaPintool {
    List<String> peripheral();
}
