// Stand-in for the host platform: an SDK framework seen by a project, with the project's SDK extensions.
package com.pelnelio.ss.framework.uc.core.api;

public interface IUcProjectFramework extends IUcFramework {

    IUcFramework parentFramework();
}
