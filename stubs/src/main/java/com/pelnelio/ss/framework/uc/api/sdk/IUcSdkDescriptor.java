// Stand-in for the host platform: a UC SDK found on disk (its .slcs), not loaded yet.
package com.pelnelio.ss.framework.uc.api.sdk;

import com.pelnelio.ss.framework.uc.core.api.UcFramework.UcFrameworkConstructor;

public interface IUcSdkDescriptor {
    String getId();

    /** The descriptor's own load settings, the ones UcSdk.manager().get uses. */
    UcFrameworkConstructor frameworkBuilder();
}
