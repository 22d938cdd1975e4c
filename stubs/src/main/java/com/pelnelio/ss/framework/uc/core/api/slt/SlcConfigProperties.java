// Stand-in for the host platform: a typed entry of an .slconf file.
package com.pelnelio.ss.framework.uc.core.api.slt;

import java.util.Map;

public final class SlcConfigProperties<T> {
    /** The {@code [toolchain]} table: toolchain id to its folder. */
    public static final SlcConfigProperties<Map<String, String>> SESSION_TOOLCHAINS = new SlcConfigProperties<>("toolchain");

    private final String key;

    private SlcConfigProperties(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
