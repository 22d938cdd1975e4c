// Stand-in for the host platform: parses a workspace (.slcw) that belongs to no registry.
package com.pelnelio.ss.framework.uc.core.internal.model.slcw;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class UcWorkspacesUtil {
    private UcWorkspacesUtil() {
    }

    /** The workspace read from the file against the framework, kept by no registry; its issues when it cannot be read. */
    public static Result<IUcWorkspace, List<ParseIssue>> unconnectedWorkspace(IUcFramework framework, Path slcwFile)
            throws IOException, UcParsingException {
        return UcWorkspace.read(slcwFile, framework);
    }
}
