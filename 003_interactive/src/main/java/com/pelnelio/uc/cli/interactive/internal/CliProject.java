/*
 * Pairs an IUcProject with a Path, which OpConfiguration sets to the project file it loaded. Both
 * are fixed at construction and exposed through plain accessors.
 */
package com.pelnelio.uc.cli.interactive.internal;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.nio.file.Path;

public final class CliProject {
    private final IUcProject project;
    private Path path;

    public CliProject(IUcProject project, Path path) {
        this.project = project;
        this.path = path;
    }

    public IUcProject project() {
        return this.project;
    }

    public Path path() {
        return path;
    }
}
