// Stand-in for the host platform: a registry of parsed workspaces and the contexts of their projects.
package com.pelnelio.ss.framework.uc.core.internal.api.model.slcw;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.ISlcwRegistryMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.internal.project.IUcContextManagerInternal;

import java.nio.file.Path;
import java.util.List;

public class SlcwRegistry implements ISlcwRegistryMutable {
    private final IUcContextManagerInternal contextManager;

    public SlcwRegistry(IUcContextManagerInternal contextManager) {
        this.contextManager = contextManager;
    }

    public IUcContextManagerInternal contextManager() {
        return contextManager;
    }

    @Override
    public Result<IUcWorkspace, List<ParseIssue>> findOrParseFromWorkspaceFile(Path slcwFile, IUcFramework framework) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public IWorkspaceContextRequest request(IUcWorkspace workspace, String projectId, IUcSdk sdk) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
