// Stand-in for the host platform: the working state of one project loaded against an SDK.
package com.pelnelio.ss.framework.uc.core.internal.context;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.core.internal.api.model.slcw.SlcwRegistry;

import java.nio.file.Path;

public abstract class UcContext implements IUcContext, AutoCloseable {

    /** A context with no project, for asking the SDK about hardware and project types. */
    public static UcContext disconnected(IUcSdkContent sdk) {
        return new ProjectContext(sdk, sdk.framework().directory().toPath(), null, IUcContextSessionConfiguration.reasonableDefault(),
                UcCoreLogger.unifiedLogger());
    }

    public static UcContext existingContext(IUcSdkContent sdk, boolean readOnly, Path generationDirectory, Path projectFile,
            boolean createIfMissing, SlcwRegistry registry, IUnifiedLogger logger) {
        return existingContext(sdk, readOnly, generationDirectory, projectFile, createIfMissing, registry,
                IUcContextSessionConfiguration.reasonableDefault(), logger);
    }

    public static UcContext existingContext(IUcSdkContent sdk, boolean readOnly, Path generationDirectory, Path projectFile,
            boolean createIfMissing, SlcwRegistry registry, IUcContextSessionConfiguration sessionConfiguration,
            IUnifiedLogger logger) {
        return new ProjectContext(sdk, generationDirectory, projectFile, sessionConfiguration, logger);
    }

    /** Whether the context is the one of that project file, SDK and session configuration. */
    public boolean isFor(Path projectFile, IUcSdkContent sdk, IUcContextSessionConfiguration sessionConfiguration) {
        ProjectContext context = (ProjectContext) this;
        return projectFile.toAbsolutePath().normalize().equals(context.projectFile())
                && sdk.framework().directory().equals(context.sdk().framework().directory())
                && sessionConfiguration.equals(context.sessionConfiguration());
    }

    @Override
    public abstract void close();
}
