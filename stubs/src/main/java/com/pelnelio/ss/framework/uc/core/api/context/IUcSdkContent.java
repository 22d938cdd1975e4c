// Stand-in for the host platform: a loaded SDK: its framework and the platform SDK it belongs to.
package com.pelnelio.ss.framework.uc.core.api.context;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

public interface IUcSdkContent {

    IUcFramework framework();

    /** The platform SDK (its .properties descriptor); null for an SDK of tools only. */
    ISDKDescriptor parentSdk();

    /** The warnings met parsing the SDK. */
    ParseIssueGrouper warnings();
}
