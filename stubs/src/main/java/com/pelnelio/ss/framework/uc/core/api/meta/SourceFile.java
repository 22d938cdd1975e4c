// Stand-in for the host platform: a file of a component, by its name and category folders in a project.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SourceFile {

    private final String projectFileName;
    private final List<String> category;
    private final Path physicalFile;

    private SourceFile(String projectFileName, List<String> category, Path physicalFile) {
        this.projectFileName = projectFileName;
        this.category = List.copyOf(category);
        this.physicalFile = physicalFile;
    }

    /** A file named name in the project, under the category folders, read from physicalFile (null if none). */
    public static SourceFile from(String name, List<String> category, Path physicalFile) {
        return new SourceFile(name, category, physicalFile);
    }

    public String projectFileName() {
        return projectFileName;
    }

    public List<String> category() {
        return category;
    }

    /** The category folders joined with '/'. */
    public String categoryPath() {
        return String.join("/", category);
    }

    /** The file's path in the project, with '/'. */
    public String projectPath() {
        return category.isEmpty() ? projectFileName : categoryPath() + "/" + projectFileName;
    }

    public Optional<Path> physicalFile() {
        return Optional.ofNullable(physicalFile);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceFile s && projectFileName.equals(s.projectFileName) && category.equals(s.category)
                && Objects.equals(physicalFile, s.physicalFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectFileName, category, physicalFile);
    }

    @Override
    public String toString() {
        return projectPath();
    }
}
