// Stand-in for the host platform: runs SDK-wide checks on a framework.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.util.Set;

public final class UcSdkValidationUtils {
    private UcSdkValidationUtils() {
    }

    public static SdkValidationResult validateSdk(IUcFrameworkCommon framework, Set<ValidationType> types,
            IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
