// Stand-in for the host platform: turns a project into the YAML model of a project file (.slcp), under the older package layout.
package com.pelnelio.ss.framework.uc.core.meta;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public final class SlcpWriter {

    private SlcpWriter() {
    }

    /** The YAML model of the project, with paths written relative to the project file. */
    public static Map<String, Object> convertToYamlModel(IUcProject project, Path projectFile) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
