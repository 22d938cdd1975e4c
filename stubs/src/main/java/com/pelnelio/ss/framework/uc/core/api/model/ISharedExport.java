// Stand-in for the host platform: what a project exports to the other projects of a workspace.
package com.pelnelio.ss.framework.uc.core.api.model;

import com.google.common.collect.ImmutableList;

public interface ISharedExport {
    ImmutableList<String> libraries();
}
