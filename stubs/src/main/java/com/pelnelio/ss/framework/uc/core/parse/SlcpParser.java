// Stand-in for the host platform: parses a project file (.slcp) into a project, under the older package layout.
package com.pelnelio.ss.framework.uc.core.parse;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.SlcwRegistryManager;
import com.pelnelio.ss.framework.uc.core.core.UcProject;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SlcpParser {

    private final UcProject project;
    private final DefaultMetaPathResolver resolver;

    private SlcpParser(UcProject project, DefaultMetaPathResolver resolver) {
        this.project = project;
        this.resolver = resolver;
    }

    /** A parser that reads a project file into the given (empty) project. */
    public static SlcpParser fromProject(UcProject project, DefaultMetaPathResolver resolver) {
        return new SlcpParser(project, resolver);
    }

    /**
     * The project read from the file, in a context of its own (generating into the resolver's folder) against the
     * project's framework; warnings and errors go to the engine, and a file that cannot be read throws.
     */
    public IUcProjectMutable parse(IMetaParseEngine engine, IMetaSource slcp) throws IOException {
        IUcFramework framework = project.framework();
        IUcSdkContent sdk = new IUcSdkContent() {
            @Override
            public IUcFramework framework() {
                return framework;
            }

            @Override
            public ISDKDescriptor parentSdk() {
                return null;
            }

            @Override
            public ParseIssueGrouper warnings() {
                return ParseIssueGrouper.fromIssues(Stream.empty());
            }
        };
        Path file = slcp.path().toAbsolutePath().normalize();
        UcContext context = UcContext.existingContext(sdk, false, resolver.root(), file, false, SlcwRegistryManager.primaryRegistry(),
                UcCoreLogger.unifiedLogger());
        IUcProjectMutable read;
        try {
            read = context.setupData(IUcProject.SETUP_ID);
        } catch (UcException e) {
            throw new IOException(e.getMessage(), e);
        }
        read.parseStatus().warnings().forEach(engine::warning);
        List<ParseIssue> errors = read.parseStatus().errors().toList();
        errors.forEach(engine::error);
        if (!errors.isEmpty()) {
            throw new IOException(errors.stream().map(ParseIssue::message).collect(Collectors.joining("; ")));
        }
        return read;
    }
}
