// Stand-in for the host platform: one SBOM file to write (a built-in format or a Jinja template).
package com.pelnelio.ss.framework.uc.core.api.sbom;

public interface ISbomOutput {
}
