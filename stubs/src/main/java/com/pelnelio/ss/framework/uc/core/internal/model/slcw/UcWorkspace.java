// Stand-in for the host platform: a workspace read from its .slcw file.
package com.pelnelio.ss.framework.uc.core.internal.model.slcw;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.model.IPostBuildScript;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads the keys id, label, description, quality, project [{id, path}] (paths relative to the .slcw's folder; the
 * first project is the primary one) and post_build {profile}. A file that is not YAML, a list that is not a list of
 * mappings and an unknown quality are errors.
 */
public final class UcWorkspace implements IUcWorkspaceMutable {

    /** One project entry: its id and its .slcp file (null when the entry names none). */
    private record IncludedProject(String id, Path projectFile) implements IUcWorkspaceIncludedProject {
    }

    private final Path file;
    private final FileTime modified;
    private final IUcFramework framework;
    private final Map<?, ?> model;
    private final ImmutableList<IUcWorkspaceIncludedProject> projects;
    private final ComponentQuality quality;
    private String name;
    private Path generationDirectory;

    private UcWorkspace(Path file, FileTime modified, IUcFramework framework, Map<?, ?> model,
            ImmutableList<IUcWorkspaceIncludedProject> projects, ComponentQuality quality) {
        this.file = file;
        this.modified = modified;
        this.framework = framework;
        this.model = model;
        this.projects = projects;
        this.quality = quality;
        this.name = text(model, "id");
    }

    public static Result<IUcWorkspace, List<ParseIssue>> read(Path slcw, IUcFramework framework) {
        Path file = slcw.toAbsolutePath().normalize();
        List<ParseIssue> errors = new ArrayList<>();
        Map<?, ?> model;
        FileTime modified;
        try (InputStream in = Files.newInputStream(file)) {
            modified = Files.getLastModifiedTime(file);
            model = UcFactory.yamlReader().readMap(in, file.toString());
        } catch (IOException | RuntimeException e) {
            return Result.err(List.of(new ParseIssue(file, "Cannot read the workspace: " + e.getMessage(), e, null, 1)));
        }
        ImmutableList.Builder<IUcWorkspaceIncludedProject> projects = ImmutableList.builder();
        Object list = model.get("project");
        if (list != null && !(list instanceof List)) {
            errors.add(new ParseIssue(file, "'project' is not a list", null, "project", 1));
        } else if (list != null) {
            for (Object entry : (List<?>) list) {
                if (entry instanceof Map<?, ?> project) {
                    String path = text(project, "path");
                    projects.add(new IncludedProject(text(project, "id"), path == null ? null : file.getParent().resolve(path).normalize()));
                } else {
                    errors.add(new ParseIssue(file, "An entry of 'project' is not a mapping of id and path", null, "project", 1));
                }
            }
        }
        String qualityText = text(model, "quality");
        ComponentQuality quality = qualityText == null ? null
                : Stream.of(ComponentQuality.values()).filter(q -> q.name().equalsIgnoreCase(qualityText)).findFirst().orElse(null);
        if (qualityText != null && quality == null) {
            errors.add(new ParseIssue(file, "Unknown quality '" + qualityText + "'", null, "quality", 1));
        }
        if (!errors.isEmpty()) {
            return Result.err(errors);
        }
        return Result.ok(new UcWorkspace(file, modified, framework, model, projects.build(), quality));
    }

    /** Whether the workspace was read against that framework from the file as it is now. */
    public boolean isCurrent(IUcFramework against) {
        try {
            return framework == against && modified.equals(Files.getLastModifiedTime(file));
        } catch (IOException e) {
            return false;
        }
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String id() {
        return text(model, "id");
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String label() {
        return Optional.ofNullable(text(model, "label")).orElse(id());
    }

    @Override
    public String description() {
        return text(model, "description");
    }

    @Override
    public ComponentQuality quality() {
        return quality;
    }

    @Override
    public ImmutableList<IUcWorkspaceIncludedProject> projects() {
        return projects;
    }

    @Override
    public Optional<IUcWorkspaceIncludedProject> projectById(String projectId) {
        return projects.stream().filter(p -> projectId.equals(p.id())).findFirst();
    }

    @Override
    public Optional<IPostBuildScript> postBuildScript() {
        if (model.get("post_build") instanceof Map<?, ?> postBuild && text(postBuild, "profile") != null) {
            String profile = text(postBuild, "profile");
            return Optional.of(() -> profile);
        }
        return Optional.empty();
    }

    @Override
    public Optional<Path> backingFile() {
        return Optional.of(file);
    }

    @Override
    public Optional<IUcWorkspaceMutable> mutable() {
        return Optional.of(this);
    }

    @Override
    public IUcWorkspaceIncludedProject primaryProject() {
        return projects.isEmpty() ? null : projects.get(0);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IUcFramework ucFramework() {
        return framework;
    }

    /** The folder set for generation; the .slcw's folder when none is set. */
    @Override
    public Optional<Path> generationDirectory() {
        return Optional.of(generationDirectory != null ? generationDirectory : file.getParent());
    }

    @Override
    public void setGenerationDirectory(Path directory) {
        this.generationDirectory = directory;
    }

    @Override
    public String toString() {
        return id() + " (" + file + ")";
    }
}
