// Stand-in for the host platform: the registry of project types, a short list.
package com.pelnelio.ss.framework.project.api.core.type;

import com.pelnelio.ss.framework.project.api.core.utils.ProjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** A type generates one build file, named after the project plus its suffix (none for "nothing"), and one for a workspace. */
public final class ProjectType implements IProjectType, IProjectTypeInfo {
    private static final Manager MANAGER = new Manager();

    private final String id;
    private final List<String> keywords;
    private final String ideCompatibilityId;
    private final String buildFileSuffix;
    private final String workspaceFileSuffix;

    private ProjectType(String id, List<String> keywords, String ideCompatibilityId, String buildFileSuffix, String workspaceFileSuffix) {
        this.id = id;
        this.keywords = List.copyOf(keywords);
        this.ideCompatibilityId = ideCompatibilityId;
        this.buildFileSuffix = buildFileSuffix;
        this.workspaceFileSuffix = workspaceFileSuffix;
    }

    /** The suffix of the project's build file, e.g. ".project.mak"; null when the type writes none. */
    public String buildFileSuffix() {
        return buildFileSuffix;
    }

    /** The suffix of a workspace's build file; null when the type writes none. */
    public String workspaceFileSuffix() {
        return workspaceFileSuffix;
    }

    public static Manager manager() {
        return MANAGER;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Collection<String> matchingKeywords() {
        return keywords;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

    @Override
    public String ideCompatibilityId() {
        return ideCompatibilityId;
    }

    @Override
    public String toString() {
        return id;
    }

    public static final class Manager {
        private final List<ProjectType> builtIn = List.of(
                new ProjectType("makefile", List.of("makefile", "gcc"), ProjectUtils.getMakefileIdeCompatibilityId(), ".project.mak", ".workspace.mak"),
                new ProjectType("cmake", List.of("cmake"), "cmake-ide", ".cmake", ".workspace.cmake"),
                new ProjectType("iar", List.of("iar", "ewp"), "iar-ew", ".ewp", ".eww"),
                new ProjectType("nothing", List.of("nothing"), "none", null, null));
        private final List<ProjectType> custom = new CopyOnWriteArrayList<>();

        private Manager() {
        }

        public IProjectType[] getAllProjectTypes() {
            return Stream.concat(builtIn.stream(), custom.stream()).toArray(IProjectType[]::new);
        }

        /**
         * Each file custom.&lt;suffix&gt; of the folder whose suffix no built-in type has adds a type named by its first
         * part (custom.notes.txt adds "notes", writing &lt;name&gt;.notes.txt), in place of the types an earlier folder
         * added; they last until the generation ends ({@link #unloadExternalTypes}). The generation itself takes the
         * templates from its export template location.
         */
        public void loadFromExternalFolder(File folder) {
            try (Stream<Path> files = Files.list(folder.toPath())) {
                custom.clear();
                for (Path template : files.filter(f -> f.getFileName().toString().startsWith("custom.")).sorted().toList()) {
                    String suffix = template.getFileName().toString().substring("custom".length());
                    if (builtIn.stream().noneMatch(t -> suffix.equals(t.buildFileSuffix))) {
                        String id = suffix.substring(1).split("\\.")[0];
                        custom.add(new ProjectType(id, List.of(id), "custom", suffix, null));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the export template folder " + folder, e);
            }
        }

        /** Drops the types that export template folders added. */
        public void unloadExternalTypes() {
            custom.clear();
        }
    }
}
