// Stand-in for the host platform: what a project imports from the other projects of a workspace.
package com.pelnelio.ss.framework.uc.core.api.model;

import com.google.common.collect.ImmutableList;

public interface ISharedImport {
    ImmutableList<String> workspaceProjects();
}
