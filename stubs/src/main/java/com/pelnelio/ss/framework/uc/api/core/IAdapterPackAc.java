// Stand-in for the host platform: a configurator that is backed by an adapter pack.
package com.pelnelio.ss.framework.uc.api.core;

import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;

public interface IAdapterPackAc {
    /** The configurator's pack for that SDK; null when it has none. */
    IAdapterPack apack(String sdkId);
}
