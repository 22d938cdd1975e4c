// Stand-in for the host platform: checks that components carry the metadata an SBOM needs.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.util.Collection;

public final class SbomComponentValidation {
    private SbomComponentValidation() {
    }

    public static SdkValidationResult validate(Collection<IUcComponent> components) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
