// Stand-in for the host platform: the framework of the SDK itself (not an extension or a project view).
package com.pelnelio.ss.framework.uc.core.api;

public interface IUcCoreFramework extends IUcFramework {
}
