// Stand-in for the host platform: an SBOM written from a Jinja template to an output file.
package com.pelnelio.ss.framework.uc.core.api.sbom;

import java.nio.file.Path;

public record JinjaSbomOutput(Path template, Path output) implements ISbomOutput {
}
