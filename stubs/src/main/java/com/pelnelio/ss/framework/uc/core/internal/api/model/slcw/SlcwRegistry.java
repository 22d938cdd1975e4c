// Stand-in for the host platform: a registry of parsed workspaces and the contexts of their projects.
package com.pelnelio.ss.framework.uc.core.internal.api.model.slcw;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.api.project.IContextCreationIssue;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.ISlcwRegistryMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.ss.framework.uc.core.internal.model.slcw.UcWorkspace;
import com.pelnelio.ss.framework.uc.core.internal.project.IUcContextManagerInternal;
import com.pelnelio.ss.framework.uc.core.internal.project.UcContextManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SlcwRegistry implements ISlcwRegistryMutable {
    private final IUcContextManagerInternal contextManager;
    private final Map<Path, UcWorkspace> workspaces = new ConcurrentHashMap<>();

    public SlcwRegistry(IUcContextManagerInternal contextManager) {
        this.contextManager = contextManager;
    }

    public IUcContextManagerInternal contextManager() {
        return contextManager;
    }

    /** The workspace already read from the file against the framework, unless the file changed since; else it is read now. */
    @Override
    public Result<IUcWorkspace, List<ParseIssue>> findOrParseFromWorkspaceFile(Path slcwFile, IUcFramework framework) {
        Path key = slcwFile.toAbsolutePath().normalize();
        UcWorkspace known = workspaces.get(key);
        if (known != null && known.isCurrent(framework)) {
            return Result.ok(known);
        }
        Result<IUcWorkspace, List<ParseIssue>> read = UcWorkspace.read(key, framework);
        if (read.isOK()) {
            workspaces.put(key, (UcWorkspace) read.okValue());
        }
        return read;
    }

    @Override
    public IWorkspaceContextRequest request(IUcWorkspace workspace, String projectId, IUcSdk sdk) {
        return new WorkspaceContextRequest(workspace, projectId, sdk);
    }

    /** Why a context could not be made; it reads as its message. */
    private record CreationIssue(String message) implements IContextCreationIssue {
        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * The context of one project of the workspace: its .slcp loaded against the SDK, generating into the folder named
     * by the project id below the workspace's generation folder, kept by the context manager under that folder.
     */
    private final class WorkspaceContextRequest implements IWorkspaceContextRequest {
        private final IUcWorkspace workspace;
        private final String projectId;
        private final IUcSdk sdk;
        private IUnifiedLogger logger;
        private boolean replaceIfExisting;

        private WorkspaceContextRequest(IUcWorkspace workspace, String projectId, IUcSdk sdk) {
            this.workspace = workspace;
            this.projectId = projectId;
            this.sdk = sdk;
        }

        @Override
        public IWorkspaceContextRequest setLogger(IUnifiedLogger logger) {
            this.logger = logger;
            return this;
        }

        @Override
        public IWorkspaceContextRequest replaceIfExisting(boolean replace) {
            this.replaceIfExisting = replace;
            return this;
        }

        @Override
        public Result<IUcContext, IContextCreationIssue> findOrCreate() {
            Optional<IUcWorkspaceIncludedProject> project = workspace.projectById(projectId);
            if (project.isEmpty()) {
                return Result.err(new CreationIssue("the workspace " + workspace.id() + " has no project " + projectId));
            }
            Path projectFile = project.get().projectFile();
            if (projectFile == null || !Files.isRegularFile(projectFile)) {
                return Result.err(new CreationIssue(projectFile == null ? "the project " + projectId + " names no .slcp file"
                        : "the project file " + projectFile + " of " + projectId + " does not exist"));
            }
            Path workspaceFolder = workspace.mutable().flatMap(w -> w.generationDirectory())
                    .orElseGet(() -> workspace.backingFile().orElseThrow().getParent());
            Path generation = workspaceFolder.resolve(projectId);
            IUcContextSessionConfiguration configuration = IUcContextSessionConfiguration.reasonableDefault();
            UcContextManager manager = (UcContextManager) contextManager;
            if (!replaceIfExisting && manager.find(generation.toFile()) instanceof UcContext existing
                    && existing.isFor(projectFile, sdk, configuration)) {
                return Result.ok(existing);
            }
            UcContext context = UcContext.existingContext(sdk, false, generation, projectFile, false, SlcwRegistry.this, configuration,
                    logger != null ? logger : UcCoreLogger.unifiedLogger());
            manager.putNewContext(generation.toFile(), context, replaceIfExisting);
            return Result.ok(context);
        }
    }
}
