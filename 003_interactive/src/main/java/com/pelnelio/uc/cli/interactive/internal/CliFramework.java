/*
 * Holds an IUcFramework together with an associated Path. Both are set once in the constructor and
 * are only read back through the two accessors.
 */
package com.pelnelio.uc.cli.interactive.internal;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;

import java.nio.file.Path;

public class CliFramework {
    private final IUcFramework framework;
    private Path path;

    public CliFramework(IUcFramework framework, Path path) {
        this.framework = framework;
        this.path = path;
    }

    public IUcFramework framework() {
        return framework;
    }

    public Path path() {
        return path;
    }
}
