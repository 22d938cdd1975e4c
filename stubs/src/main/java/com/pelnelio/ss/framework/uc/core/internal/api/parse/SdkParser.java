// Stand-in for the host platform: reads the id and version of an SDK extension from its .slce file.
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.util.Optional;

public final class SdkParser {
    private SdkParser() {
    }

    /** Empty when the file gives no id and version; the engine then holds the issues met. */
    public static Optional<IUcSdkExtensionId> parseFrameworkId(IMetaParseEngine engine, IMetaSource slce, boolean extension,
            IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
