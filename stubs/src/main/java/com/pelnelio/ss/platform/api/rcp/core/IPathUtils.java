// Stand-in for the host platform: makes Eclipse paths.
package com.pelnelio.ss.platform.api.rcp.core;

import org.eclipse.core.runtime.IPath;

public interface IPathUtils {

    static IPath create(String path) {
        return IPath.fromOSString(path);
    }
}
