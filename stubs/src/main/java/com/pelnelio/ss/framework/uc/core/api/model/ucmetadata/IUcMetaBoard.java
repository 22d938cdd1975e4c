// Stand-in for the host platform: the board part of a component's metadata.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

public interface IUcMetaBoard {
    String pn();

    String variant();

    String revision();
}
