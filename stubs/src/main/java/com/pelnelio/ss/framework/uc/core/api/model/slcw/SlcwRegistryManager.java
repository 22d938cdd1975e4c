// Stand-in for the host platform: holds the process-wide workspace registry.
package com.pelnelio.ss.framework.uc.core.api.model.slcw;

import com.pelnelio.ss.framework.uc.api.project.IUcContextManager;
import com.pelnelio.ss.framework.uc.core.internal.api.model.slcw.SlcwRegistry;
import com.pelnelio.ss.framework.uc.core.internal.project.IUcContextManagerInternal;

public final class SlcwRegistryManager {
    private static SlcwRegistry primary;

    private SlcwRegistryManager() {
    }

    public static synchronized SlcwRegistry primaryRegistry() {
        if (primary == null) {
            primary = new SlcwRegistry((IUcContextManagerInternal) IUcContextManager.instance());
        }
        return primary;
    }
}
