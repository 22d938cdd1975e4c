// Stand-in for the host platform: the built-in SBOM formats.
package com.pelnelio.ss.framework.uc.core.api.sbom;

import java.nio.file.Path;

public enum UcSbomOutputTypes {
    CycloneDX_Json,
    CycloneDX_Xml,
    SPDX_Default,
    SPDX_JSON;

    /** @return this format, written into the given folder */
    public ISbomOutput create(Path outputFolder) {
        return new FormatOutput(this, outputFolder);
    }

    /** A built-in format and the folder it goes to. */
    public record FormatOutput(UcSbomOutputTypes type, Path outputFolder) implements ISbomOutput {
    }
}
