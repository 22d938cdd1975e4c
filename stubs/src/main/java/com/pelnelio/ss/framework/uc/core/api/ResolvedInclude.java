// Stand-in for the host platform: an include directory of a component with its header files.
package com.pelnelio.ss.framework.uc.core.api;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds an include folder and a copied list of conditional header files; equality covers both, and
 * includeDirectories always reports just that one folder, unconditionally.
 */
public final class ResolvedInclude {

    private final List<IConditional<SourceFile>> headerFiles;
    private final Path includeDirectory;

    public ResolvedInclude(List<IConditional<SourceFile>> headerFiles, Path includeDirectory) {
        this.headerFiles = List.copyOf(headerFiles);
        this.includeDirectory = includeDirectory;
    }

    public Path includeDirectory() {
        return includeDirectory;
    }

    public Stream<IConditional<SourceFile>> headerFiles() {
        return headerFiles.stream();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResolvedInclude r && headerFiles.equals(r.headerFiles) && includeDirectory.equals(r.includeDirectory);
    }

    @Override
    public int hashCode() {
        return headerFiles.hashCode() * 31 + includeDirectory.hashCode();
    }

    // Members the uc> console (003) calls.
    public IConditional<ImmutableList<Path>> includeDirectories() {
        return IConditional.unconditional(ImmutableList.of(includeDirectory));
    }

    /** The header files' names, each with its condition. */
    public Collection<IConditional<String>> filenames() {
        return headerFiles().map(file -> file.map(SourceFile::projectFileName)).collect(Collectors.toList());
    }
}
