// Stand-in for the host platform: the manager of the open project contexts.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.internal.project.UcContextManager;

public interface IUcContextManager {
    static IUcContextManager instance() {
        return UcContextManager.INSTANCE;
    }

    void shutdownContext(IUcContext context);
}
