// Stand-in for the host platform: a request for the context of one project.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdkDescriptor;
import com.pelnelio.ss.framework.uc.api.sdk.UcSdk;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.SlcwRegistryManager;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.ss.framework.uc.core.internal.project.UcContextManager;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;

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

    /**
     * The context of the project file (a folder stands for its one .slcp) against the registered SDK of the id, kept
     * by the context manager under the generation directory (the project's folder when none is set). An existing
     * context for the same project, SDK and session configuration is reused unless replaceIfExisting.
     */
    public Result<IUcContext, IContextCreationIssue> findOrCreate() {
        ISDKDescriptor sdkDescriptor = SDK.manager().findDescriptor(sdkId);
        IUcSdkDescriptor ucDescriptor = sdkDescriptor == null ? null : UcSdk.manager().findDescriptorFromSDK(sdkDescriptor);
        if (ucDescriptor == null) {
            return Result.err(() -> "no SDK with id " + sdkId + " is registered");
        }
        Path projectFile = dataDirectoryOrFile;
        if (projectFile == null || !Files.exists(projectFile)) {
            return Result.err(() -> "the project " + dataDirectoryOrFile + " does not exist");
        }
        if (Files.isDirectory(projectFile)) {
            try (Stream<Path> files = Files.list(projectFile)) {
                List<Path> slcps = files.filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".slcp")).toList();
                if (slcps.size() != 1) {
                    return Result.err(() -> "the folder " + dataDirectoryOrFile + " holds " + slcps.size() + " .slcp files, not one");
                }
                projectFile = slcps.get(0);
            } catch (IOException e) {
                return Result.err(() -> "cannot list " + dataDirectoryOrFile + ": " + e.getMessage());
            }
        }
        IUcSdk sdk;
        try {
            sdk = UcSdk.manager().get(ucDescriptor);
        } catch (CoreException e) {
            return Result.err(() -> "the SDK " + sdkId + " cannot be loaded: " + e.getMessage());
        }
        if (!sdk.errors().isEmpty()) {
            return Result.err(() -> "the SDK " + sdkId + " has errors: " + sdk.errors());
        }
        Path generation = generationDirectory != null ? generationDirectory : projectFile.toAbsolutePath().getParent();
        IUcContextSessionConfiguration configuration = sessionConfiguration != null ? sessionConfiguration
                : IUcContextSessionConfiguration.reasonableDefault();
        UcContextManager manager = (UcContextManager) IUcContextManager.instance();
        if (!replaceIfExisting && manager.find(generation.toFile()) instanceof UcContext existing
                && existing.isFor(projectFile, sdk, configuration)) {
            return Result.ok(existing);
        }
        UcContext context = UcContext.existingContext(sdk, false, generation, projectFile, false, SlcwRegistryManager.primaryRegistry(),
                configuration, logger != null ? logger : UcCoreLogger.unifiedLogger());
        manager.putNewContext(generation.toFile(), context, replaceIfExisting);
        return Result.ok(context);
    }
}
