// Stand-in for the host platform: a loaded UC SDK: its framework, platform SDK and the issues met loading it.
package com.pelnelio.ss.framework.uc.api.sdk;

import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;

import java.util.Collection;

public interface IUcSdk extends IUcSdkContent {
    /** The id of the .slcs. */
    String getId();

    /** The id of the SDK as adapter packs name their contributing SDK. */
    String getName();

    String getLabel();

    String getVersionLabel();

    /** Any error means the SDK did not load. */
    Collection<ParseIssue> errors();

    ParseIssueGrouper warnings();
}
