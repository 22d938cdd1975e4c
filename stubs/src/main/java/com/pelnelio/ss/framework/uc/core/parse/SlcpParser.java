// Stand-in for the host platform: parses a project file (.slcp) into a project, under the older package layout.
package com.pelnelio.ss.framework.uc.core.parse;

import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.core.UcProject;

import java.io.IOException;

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

    /** The project read from the file; warnings and errors go to the engine. */
    public IUcProjectMutable parse(IMetaParseEngine engine, IMetaSource slcp) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
