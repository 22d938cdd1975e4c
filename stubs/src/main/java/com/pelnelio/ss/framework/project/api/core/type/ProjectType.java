// Stand-in for the host platform: the registry of project types, a short list.
package com.pelnelio.ss.framework.project.api.core.type;

import com.pelnelio.ss.framework.project.api.core.utils.ProjectUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;

public final class ProjectType implements IProjectType, IProjectTypeInfo {
    private static final Manager MANAGER = new Manager();

    private final String id;
    private final List<String> keywords;
    private final String ideCompatibilityId;

    private ProjectType(String id, List<String> keywords, String ideCompatibilityId) {
        this.id = id;
        this.keywords = List.copyOf(keywords);
        this.ideCompatibilityId = ideCompatibilityId;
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
        private final List<IProjectType> types = List.of(
                new ProjectType("makefile", List.of("makefile", "gcc"), ProjectUtils.getMakefileIdeCompatibilityId()),
                new ProjectType("cmake", List.of("cmake"), "cmake-ide"),
                new ProjectType("iar", List.of("iar", "ewp"), "iar-ew"));

        private Manager() {
        }

        public IProjectType[] getAllProjectTypes() {
            return types.toArray(new IProjectType[0]);
        }

        public void loadFromExternalFolder(File folder) {
            throw new UnsupportedOperationException("stand-in: not yet");
        }
    }
}
