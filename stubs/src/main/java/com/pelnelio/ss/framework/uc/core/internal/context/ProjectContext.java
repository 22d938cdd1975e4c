// Stand-in for the host platform: the plain context of one project file loaded against an SDK.
package com.pelnelio.ss.framework.uc.core.internal.context;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.core.internal.api.context.UcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.internal.project.SlcpProject;
import com.pelnelio.ss.framework.uc.core.internal.project.UcProjectState;

import java.nio.file.Path;

/** Its setup data are the project (IUcProject.SETUP_ID) and the project state (IUcProjectState.SETUP_ID); a context without a project file has only the state. */
final class ProjectContext extends UcContext {

    private final IUcSdkContent sdk;
    private final IUcContextSessionConfiguration sessionConfiguration;
    private final IUnifiedLogger logger;
    private final UcProjectState state;
    private final SlcpProject project;

    ProjectContext(IUcSdkContent sdk, Path generationDirectory, Path projectFile, IUcContextSessionConfiguration sessionConfiguration,
            IUnifiedLogger logger) {
        this.sdk = sdk;
        this.sessionConfiguration = sessionConfiguration;
        this.logger = logger;
        this.state = new UcProjectState(generationDirectory, this::project);
        this.project = projectFile == null ? null : SlcpProject.read(projectFile, sdk.framework(), this,
                sessionConfiguration instanceof UcContextSessionConfiguration c && c.sltEnabled());
    }

    private IUcProject project() {
        return project;
    }

    IUcSdkContent sdk() {
        return sdk;
    }

    IUcContextSessionConfiguration sessionConfiguration() {
        return sessionConfiguration;
    }

    Path projectFile() {
        return project == null ? null : project.file();
    }

    @Override
    public IUcProjectState projectState() {
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setupData(String id) throws UcException {
        if (IUcProject.SETUP_ID.equals(id) && project != null) {
            return (T) project;
        }
        if (IUcProjectState.SETUP_ID.equals(id)) {
            return (T) state;
        }
        throw new UcException("The context has no setup data " + id);
    }

    @Override
    public IUnifiedLogger log() {
        return logger;
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
