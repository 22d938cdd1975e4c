// Stand-in for the host platform: reads .slconf files.
package com.pelnelio.ss.framework.uc.core.api.slt;

import java.nio.file.Path;

public final class SltConfig {
    private static final SltConfig MANAGER = new SltConfig();

    private SltConfig() {
    }

    public static SltConfig manager() {
        return MANAGER;
    }

    public ISltConfigUnit fromSltConfigurationFile(Path sltFile, boolean strict) throws InvalidSltFileCheckedException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
