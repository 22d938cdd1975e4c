// Stand-in for the host platform: the context manager as the host's own registries see it.
package com.pelnelio.ss.framework.uc.core.internal.project;

import com.pelnelio.ss.framework.uc.api.project.IUcContextManager;

public interface IUcContextManagerInternal extends IUcContextManager {
}
