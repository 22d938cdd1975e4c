// Stand-in for the host platform: the kit part of a component's metadata.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

public interface IUcMetaKit {
    String opn();

    String pn();

    String variant();

    String revision();
}
