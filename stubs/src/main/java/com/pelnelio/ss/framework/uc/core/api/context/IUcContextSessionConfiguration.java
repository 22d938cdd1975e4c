// Stand-in for the host platform: how a context loads its session (SLT handling, adapter packs).
package com.pelnelio.ss.framework.uc.core.api.context;

import com.pelnelio.ss.framework.uc.core.internal.api.context.OriginalSdkBasedApackLoading;
import com.pelnelio.ss.framework.uc.core.internal.api.context.UcContextSessionConfiguration;

public interface IUcContextSessionConfiguration {

    /** No SLT handling; adapter packs come from the SDK. */
    static IUcContextSessionConfiguration reasonableDefault() {
        return new UcContextSessionConfiguration(false, OriginalSdkBasedApackLoading.instance());
    }
}
