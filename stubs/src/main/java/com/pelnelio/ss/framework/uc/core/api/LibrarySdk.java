// Stand-in for the host platform: a library file shipped in the SDK.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;

/**
 * A non-system library wrapping one SDK file, equal when the files are equal.
 */
public final class LibrarySdk implements ILibrary {

    private final SourceFile library;

    public LibrarySdk(SourceFile library) {
        this.library = library;
    }

    public SourceFile resolvedLibrary() {
        return library;
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LibrarySdk l && library.equals(l.library);
    }

    @Override
    public int hashCode() {
        return library.hashCode();
    }

    @Override
    public String toString() {
        return library.physicalFile().map(Object::toString).orElse(library.projectPath());
    }
}
