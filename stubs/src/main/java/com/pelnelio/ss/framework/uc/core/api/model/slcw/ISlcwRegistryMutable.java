// Stand-in for the host platform: the registry of parsed workspaces (.slcw) and their project contexts.
package com.pelnelio.ss.framework.uc.core.api.model.slcw;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.project.IContextCreationIssue;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;

import java.nio.file.Path;
import java.util.List;

public interface ISlcwRegistryMutable {
    Result<IUcWorkspace, List<ParseIssue>> findOrParseFromWorkspaceFile(Path slcwFile, IUcFramework framework);

    IWorkspaceContextRequest request(IUcWorkspace workspace, String projectId, IUcSdk sdk);

    /** A request for the context of one project of a workspace. */
    interface IWorkspaceContextRequest {
        IWorkspaceContextRequest setLogger(IUnifiedLogger logger);

        IWorkspaceContextRequest replaceIfExisting(boolean replace);

        Result<IUcContext, IContextCreationIssue> findOrCreate();
    }
}
