// Stand-in for the host platform: the warnings a parsed workspace (.slcw) gives.
package com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcw;

import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SlcwWarningsValidator {
    private SlcwWarningsValidator() {
    }

    /** One warning per project entry with no id, a repeated id, no path or a path to no file; empty when valid. */
    public static List<ParseIssue> validateSlcw(IUcWorkspace workspace) {
        Path slcw = workspace.backingFile().orElse(null);
        List<ParseIssue> issues = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (IUcWorkspaceIncludedProject project : workspace.projects()) {
            String id = project.id();
            if (id == null || id.isBlank()) {
                issues.add(new ParseIssue(slcw, "A project entry has no id.", null, "project", 0));
            } else if (!ids.add(id)) {
                issues.add(new ParseIssue(slcw, "Project id " + id + " is listed more than once.", null, "project", 0));
            }
            Path file = project.projectFile();
            if (file == null) {
                issues.add(new ParseIssue(slcw, "Project " + id + " names no .slcp file.", null, "project", 0));
            } else if (!Files.isRegularFile(file)) {
                issues.add(new ParseIssue(slcw, "Project " + id + " names a .slcp file that does not exist: " + file, null, "project", 0));
            }
        }
        return issues;
    }
}
