// Stand-in for the host platform: a request for the context of one project.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.nio.file.Path;

public final class UcContextRequest {
    private Path generationDirectory;
    private Path dataDirectoryOrFile;
    private String sdkId;
    private IUcContextSessionConfiguration sessionConfiguration;
    private IUnifiedLogger logger;
    private boolean replaceIfExisting;

    public UcContextRequest setGenerationDirectory(Path generationDirectory) {
        this.generationDirectory = generationDirectory;
        return this;
    }

    public UcContextRequest setDataDirectoryOrFile(Path dataDirectoryOrFile) {
        this.dataDirectoryOrFile = dataDirectoryOrFile;
        return this;
    }

    public UcContextRequest setSdk(String sdkId) {
        this.sdkId = sdkId;
        return this;
    }

    public UcContextRequest setContextSessionConfiguration(IUcContextSessionConfiguration sessionConfiguration) {
        this.sessionConfiguration = sessionConfiguration;
        return this;
    }

    public UcContextRequest setLogger(IUnifiedLogger logger) {
        this.logger = logger;
        return this;
    }

    public UcContextRequest replaceIfExisting(boolean replaceIfExisting) {
        this.replaceIfExisting = replaceIfExisting;
        return this;
    }

    public Result<IUcContext, IContextCreationIssue> findOrCreate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
