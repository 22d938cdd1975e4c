// Stand-in for the host platform: the device part of a component's metadata.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

public interface IUcMetaDevice {
    String opn();
}
