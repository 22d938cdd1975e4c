// Stand-in for the host platform: reads .slconf files (TOML: [slc], [core], [toolchain], keys the long option names).
package com.pelnelio.ss.framework.uc.core.api.slt;

import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import java.io.IOException;
import java.nio.file.Path;

public final class SltConfig {
    private static final SltConfig MANAGER = new SltConfig();
    private static final TomlMapper TOML = new TomlMapper();

    private SltConfig() {
    }

    public static SltConfig manager() {
        return MANAGER;
    }

    /** Reads the TOML file; the stand-in reads every section whether strict or not. */
    public ISltConfigUnit fromSltConfigurationFile(Path sltFile, boolean strict) throws InvalidSltFileCheckedException {
        try {
            return new SltConfigUnit(TOML.readTree(sltFile.toFile()));
        } catch (IOException e) {
            throw new InvalidSltFileCheckedException("Cannot read " + sltFile + ": " + e.getMessage(), e);
        }
    }
}
