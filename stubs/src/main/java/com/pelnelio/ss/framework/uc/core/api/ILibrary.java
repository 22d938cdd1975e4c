// Stand-in for the host platform: a library a component links against.
package com.pelnelio.ss.framework.uc.core.api;

public interface ILibrary {

    /** True for a library of the toolchain (by name), false for a file of the SDK. */
    boolean isSystem();
}
