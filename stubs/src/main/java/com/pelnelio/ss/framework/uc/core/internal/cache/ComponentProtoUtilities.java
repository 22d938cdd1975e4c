// Stand-in for the host platform: turns a component into its component-cache form and back.
package com.pelnelio.ss.framework.uc.core.internal.cache;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;

import java.io.IOException;

public final class ComponentProtoUtilities {
    private ComponentProtoUtilities() {
    }

    public static byte[] toCacheComponent(IUcComponent component) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static IUcComponent toComponent(byte[] cached, IMetaSource source) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
