// Stand-in for the host platform: what an SDK framework and an SDK extension framework share.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentContainer;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcSdkReference;

import java.io.File;

public interface IUcFrameworkCommon extends IUcComponentContainer {

    String name();

    /** The folder the framework was read from. */
    File directory();

    /** The framework's own name and version. */
    IUcSdkReference frameworkReference();

    SdkSemanticVersion semVersion();

    /** The framework's id (the package id of its .slcs or .slce). */
    String frameworkId();
}
