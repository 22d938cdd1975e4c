// Stand-in for the host platform: writes the files of one project generation or one workspace generation.
package com.pelnelio.ss.framework.uc.api.generation;

import com.hubspot.jinjava.Jinjava;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.ss.framework.project.api.toolchain.core.ToolchainUtils;
import com.pelnelio.ss.framework.uc.core.api.ConfigOverride;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.TemplateContribution;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.project.gen.GenerationFilenameConstants;
import com.pelnelio.ss.framework.uc.core.api.project.state.UcHardware;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack.AdapterPackAcUtils;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A project generates into its destination: the selected components' sources and headers, copied below the destination
 * (SDK files at their path in the SDK, project files at their path in the project folder) or referenced where they
 * are, as the copy options say; their config files in config/, the project's configuration values put into their
 * #defines; their template files rendered (Jinja) into autogen/; one build file per project type, listing components,
 * sources, include folders and configuration values; with --new-project the .slcp and the files it names; then the
 * uc_generate function of each chosen adapter pack runs. A workspace writes one build file per project type listing its
 * projects' folders.
 */
final class UcGenerationRun {

    private static final Pattern DEFINE = Pattern.compile("^(\\s*#define\\s+)(\\w+)(\\s+)(.*)$");
    private static final String SDK_PATH = "SDK_PATH";

    /** A path as a build file writes it: below the SDK variable when var is set, else as is. */
    private record Ref(String var, String path) {
        String format(String typeId) {
            if (var == null) {
                return path;
            }
            String variable = switch (typeId) {
                case "cmake" -> "${" + var + "}";
                case "iar" -> "$" + var + "$";
                default -> "$(" + var + ")";
            };
            return variable + "/" + path;
        }
    }

    private final UcGeneration gen;
    private final Path destination;

    UcGenerationRun(UcGeneration gen, Path destination) {
        this.gen = gen;
        this.destination = destination.toAbsolutePath().normalize();
    }

    void generateProject(IUcContext context) throws IOException, ParseException {
        IUcProjectMutable project = context.setupData(IUcProject.SETUP_ID);
        IUcFramework framework = project.ucFramework();
        Path sdkRoot = (framework instanceof IUcProjectFramework pf ? pf.parentFramework() : framework).directory().toPath().toAbsolutePath().normalize();
        Path slcp = project.parseStatus().parseLocation().map(p -> ((Path) p).toAbsolutePath().normalize()).orElse(null);
        Path projectFolder = slcp == null ? null : slcp.getParent();
        Files.createDirectories(destination);
        String name = gen.projectName() != null ? gen.projectName() : project.projectName();

        Stream<IConditional<String>> wanted = project.selectedComponents();
        if (gen.toolchain() != null) {
            wanted = Stream.concat(wanted, Stream.of(IConditional.unconditional(gen.toolchain())));
        }
        UcApiUtils.SelectedWithApis selected = UcApiUtils.calculateAllRequiredComponents(project, wanted, framework);
        Set<String> apis = UcApiUtils.makeRaw(selected.totalApis().keySet());
        List<IUcComponent> components = selected.trulySelected();
        Optional<IUcComponent> toolchain = gen.toolchain() != null ? framework.findComponent(gen.toolchain())
                : UcHardware.toolchain().filterToComponents(components).stream().findFirst();
        Map<String, String> configuration = new LinkedHashMap<>();
        UcApiUtils.satisfyConditionalsRaw(project.configurationOverrides().stream(), apis)
                .forEach((ConfigOverride o) -> configuration.putIfAbsent(o.name(), o.value()));

        List<String> componentNames = new ArrayList<>();
        Set<Ref> sources = new LinkedHashSet<>();
        Set<Ref> includes = new LinkedHashSet<>();
        List<Ref> configFiles = new ArrayList<>();
        Map<String, List<Object>> contributions = new LinkedHashMap<>();
        List<Path> templates = new ArrayList<>();
        for (IUcComponent component : components) {
            List<String> instances = project.instancesFor(component).stream().map(i -> component.id() + "[" + i.data().rawInstanceName() + "]").toList();
            componentNames.addAll(instances.isEmpty() ? List.of(component.id()) : instances);
            Path root = component.framework().directory().toPath().toAbsolutePath().normalize();
            for (SourceFile source : UcApiUtils.satisfyConditionalsRaw(component.sourceFiles().stream(), apis).toList()) {
                source.physicalFile().ifPresent(file -> sources.add(place(file, sdkRoot, root, projectFolder, true)));
            }
            for (ResolvedInclude include : UcApiUtils.satisfyConditionalsRaw(component.includePaths().stream(), apis).toList()) {
                UcApiUtils.satisfyConditionalsRaw(include.headerFiles(), apis).forEach(header ->
                        header.physicalFile().ifPresent(file -> place(file, sdkRoot, root, projectFolder, true)));
                includes.add(place(include.includeDirectory(), sdkRoot, root, projectFolder, false));
            }
            for (var config : UcApiUtils.satisfyConditionalsRaw(component.configFiles().stream(), apis).toList()) {
                configFiles.add(writeConfig(config.data(), configuration));
            }
            UcApiUtils.satisfyConditionalsRaw(component.templateContributions().stream(), apis)
                    .forEach((TemplateContribution c) -> contributions.computeIfAbsent(c.name(), k -> new ArrayList<>()).add(c.value()));
            UcApiUtils.satisfyConditionalsRaw(component.templates().stream(), apis).forEach(t -> templates.add(t.templateFile()));
        }
        if (!configFiles.isEmpty()) {
            includes.add(new Ref(null, GenerationFilenameConstants.config()));
        }
        Map<String, Object> templateContext = new LinkedHashMap<>(contributions);
        templateContext.put("project_name", name);
        templateContext.put("components", componentNames);
        templateContext.put("configuration", configuration);
        for (Path template : templates) {
            String output = template.getFileName().toString().replaceFirst("\\.jinja$", "");
            Path target = destination.resolve(GenerationFilenameConstants.autogen()).resolve(output);
            write(target, new Jinjava().render(Files.readString(template), templateContext));
            if (output.matches(".*\\.(c|cpp|s|S)$")) {
                sources.add(new Ref(null, destination.relativize(target).toString()));
            }
            includes.add(new Ref(null, GenerationFilenameConstants.autogen()));
        }

        String toolchainId = toolchain.map(UcHardware.toolchain()::toHardwareId).orElse(null);
        Map<String, Object> scalars = new LinkedHashMap<>();
        scalars.put("PROJECT_NAME", name);
        if (!gen.template()) {
            scalars.put(SDK_PATH, sdkRoot.toString());
        }
        if (toolchainId != null) {
            scalars.put("TOOLCHAIN", toolchainId);
            Optional.ofNullable(toolchainLocation(toolchainId)).ifPresent(p -> scalars.put("TOOLCHAIN_PATH", p.toString()));
        }
        Map<String, Collection<Ref>> lists = new LinkedHashMap<>();
        lists.put("COMPONENTS", componentNames.stream().map(c -> new Ref(null, c)).toList());
        lists.put("SOURCES", sources);
        lists.put("INCLUDES", includes);
        lists.put("CONFIG_FILES", configFiles);
        lists.put("CONFIGURATION", configuration.entrySet().stream().map(e -> new Ref(null, e.getKey() + "=" + e.getValue())).toList());
        List<IProjectType> types = gen.projectTypes() != null ? gen.projectTypes()
                : defaultTypes(context.projectState().compatibleProjectTypes(), toolchainId);
        for (IProjectType type : types) {
            ProjectType projectType = (ProjectType) type;
            if (projectType.buildFileSuffix() != null) {
                Map<String, Collection<Ref>> typeLists = new LinkedHashMap<>(lists);
                if (type.getId().equals("iar") && !gen.listFilesEwp()) {
                    typeLists.remove("CONFIG_FILES");
                }
                writeBuildFile(destination.resolve(name + projectType.buildFileSuffix()), projectType, scalars, typeLists);
            }
        }
        if (gen.newProject() && slcp != null && !projectFolder.equals(destination)) {
            copy(slcp, destination.resolve(slcp.getFileName()), true);
            // the readme and highlighted files inside the project folder, at the same place relative to the .slcp
            Stream.concat(project.readmeFiles().stream().flatMap(readme -> readme.physicalFile().stream()),
                    project.uiHint(UiHintId.HIGHLIGHTED_FILES).data().stream()
                            .flatMap(hint -> hint.resolveByProject(project).highlighted().stream().map(projectFolder::resolve)))
                    .map(p -> p.toAbsolutePath().normalize()).filter(p -> p.startsWith(projectFolder) && Files.isRegularFile(p))
                    .forEach(p -> copy(p, destination.resolve(projectFolder.relativize(p)), true));
        }
        runTools(context, sdkRoot, slcp);
    }

    void generateWorkspace(IUcWorkspaceMutable workspace) throws IOException {
        Files.createDirectories(destination);
        Map<String, Object> scalars = new LinkedHashMap<>();
        scalars.put("WORKSPACE_NAME", workspace.name());
        workspace.postBuildScript().ifPresent(p -> scalars.put("POST_BUILD_PROFILE", p.profileName()));
        Map<String, Collection<Ref>> lists = Map.of("PROJECTS",
                workspace.projects().stream().map(IUcWorkspaceIncludedProject::id).map(id -> new Ref(null, id)).toList());
        String toolchainId = gen.toolchain() == null ? null : gen.toolchain().replaceFirst("^toolchain_", "");
        List<IProjectType> types = gen.projectTypes() != null ? gen.projectTypes()
                : defaultTypes(Arrays.asList(ProjectType.manager().getAllProjectTypes()), toolchainId);
        for (IProjectType type : types) {
            ProjectType projectType = (ProjectType) type;
            if (projectType.workspaceFileSuffix() != null) {
                writeBuildFile(destination.resolve(workspace.name() + projectType.workspaceFileSuffix()), projectType, scalars, lists);
            }
        }
    }

    /** The types whose keywords name the toolchain; else the first type. */
    private static List<IProjectType> defaultTypes(Collection<IProjectType> compatible, String toolchainId) {
        List<IProjectType> forToolchain = compatible.stream().filter(t -> toolchainId != null && t.matchingKeywords().contains(toolchainId)).toList();
        return !forToolchain.isEmpty() ? forToolchain : compatible.stream().limit(1).toList();
    }

    private Path toolchainLocation(String toolchainId) {
        if (gen.sessionToolchains() != null && gen.sessionToolchains().toolchainLocations().containsKey(toolchainId)) {
            return gen.sessionToolchains().toolchainLocations().get(toolchainId);
        }
        return ToolchainUtils.registeredToolchains().get(toolchainId);
    }

    /**
     * Copies the file below the destination when the copy options say so, keeping a copy already there unless sources
     * are to be replaced, and tells how the build file refers to it. A folder is never copied, only referred to where
     * its files went.
     */
    private Ref place(Path physical, Path sdkRoot, Path componentRoot, Path projectFolder, boolean isFile) {
        Path file = physical.toAbsolutePath().normalize();
        boolean fromProject = projectFolder != null && file.startsWith(projectFolder) && !file.startsWith(sdkRoot);
        boolean copy = !gen.noCopy() && !gen.template() && (gen.copyFiles() || (fromProject ? gen.copyProject() : gen.copySdk()));
        if (copy) {
            Path relative = fromProject ? projectFolder.relativize(file)
                    : file.startsWith(sdkRoot) ? sdkRoot.relativize(file) : componentRoot.getFileName().resolve(componentRoot.relativize(file));
            Path target = destination.resolve(relative);
            if (isFile) {
                copy(file, target, gen.overwriteProjectSources());
            }
            return new Ref(null, relative.toString().replace('\\', '/'));
        }
        if (file.startsWith(destination)) {
            return new Ref(null, destination.relativize(file).toString().replace('\\', '/'));
        }
        if (file.startsWith(sdkRoot)) {
            return new Ref(SDK_PATH, sdkRoot.relativize(file).toString().replace('\\', '/'));
        }
        return new Ref(null, file.toString());
    }

    private static void copy(Path from, Path to, boolean replace) {
        try {
            if (Files.exists(to) && (!replace || Files.isSameFile(from, to))) {
                return;
            }
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UcException("Cannot copy " + from + " to " + to + ": " + e.getMessage(), e, -1);
        }
    }

    /** config/[directory/]name: the file already there (the template when config files are to be replaced), values put into its #defines. */
    private Ref writeConfig(ConfigFile config, Map<String, String> configuration) throws IOException {
        Path relative = Path.of(GenerationFilenameConstants.config());
        if (!config.directory().isEmpty()) {
            relative = relative.resolve(config.directory());
        }
        relative = relative.resolve(config.configFileName());
        Path target = destination.resolve(relative);
        Path base = Files.exists(target) && !gen.overwriteProjectConfigs() ? target : config.sourceFile();
        String content = Files.readAllLines(base).stream().map(line -> {
            Matcher define = DEFINE.matcher(line);
            if (define.matches() && configuration.containsKey(define.group(2))) {
                return define.group(1) + define.group(2) + define.group(3) + configuration.get(define.group(2));
            }
            return line;
        }).collect(Collectors.joining("\n", "", "\n"));
        write(target, content);
        return new Ref(null, relative.toString().replace('\\', '/'));
    }

    /**
     * The type's custom template (custom.&lt;build file suffix&gt; in the export template folder) rendered with the scalars
     * and lists, else the type's own plain format.
     */
    private void writeBuildFile(Path file, ProjectType type, Map<String, Object> scalars, Map<String, Collection<Ref>> lists) throws IOException {
        String typeId = type.getId();
        Path templates = gen.exportTemplateLocation();
        Path customTemplate = templates == null ? null : templates.resolve("custom" + type.buildFileSuffix());
        if (customTemplate != null && Files.isRegularFile(customTemplate)) {
            Map<String, Object> context = new LinkedHashMap<>(scalars);
            lists.forEach((k, v) -> context.put(k, v.stream().map(r -> r.format(typeId)).toList()));
            write(file, new Jinjava().render(Files.readString(customTemplate), context));
            return;
        }
        StringBuilder out = new StringBuilder();
        switch (typeId) {
            case "cmake" -> {
                out.append("# ").append(file.getFileName()).append(": generated by slc\n");
                scalars.forEach((k, v) -> out.append("set(").append(k).append(" \"").append(v).append("\")\n"));
                lists.forEach((k, v) -> {
                    out.append("set(").append(k).append('\n');
                    v.forEach(r -> out.append("  \"").append(r.format(typeId)).append("\"\n"));
                    out.append(")\n");
                });
            }
            case "iar" -> {
                out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- ").append(file.getFileName()).append(": generated by slc -->\n<project>\n");
                scalars.forEach((k, v) -> out.append("  <option name=\"").append(k).append("\">").append(xml(v)).append("</option>\n"));
                lists.forEach((k, v) -> {
                    out.append("  <group name=\"").append(k).append("\">\n");
                    v.forEach(r -> out.append("    <item>").append(xml(r.format(typeId))).append("</item>\n"));
                    out.append("  </group>\n");
                });
                out.append("</project>\n");
            }
            default -> {
                out.append("# ").append(file.getFileName()).append(": generated by slc\n");
                scalars.forEach((k, v) -> out.append(k).append(" = ").append(v).append('\n'));
                lists.forEach((k, v) -> {
                    out.append('\n').append(k).append(" = \\\n");
                    v.forEach(r -> out.append("  ").append(r.format(typeId)).append(" \\\n"));
                });
                out.append('\n');
            }
        }
        write(file, out.toString());
    }

    private static String xml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * The uc_generate function of each adapter pack that generates: the packs of the tool path when one is given, else
     * the host's packs that no SDK or this SDK contributed; only those of the chosen tools when tools are chosen. Each
     * gets the project file, the destination and the SDK folder; its output goes to the context's log.
     */
    private void runTools(IUcContext context, Path sdkRoot, Path slcp) throws IOException, ParseException {
        List<IAdapterPack> packs = new ArrayList<>();
        if (gen.adapterPacks() != null) {
            for (Path folder : gen.adapterPacks()) {
                packs.add(new ExternalAdapterPack(folder.toFile()));
            }
        } else {
            AdapterPackManager.instance().adapterPacks().stream()
                    .filter(p -> !(p instanceof ExternalAdapterPack e && e.studioProperties().get(AdapterPackManager.CONTRIBUTING_SDK) != null)
                            || p.root().toPath().toAbsolutePath().normalize().startsWith(sdkRoot))
                    .forEach(packs::add);
        }
        for (IAdapterPack pack : packs) {
            IAdapterPackFunction function = pack.function(AdapterPackAcUtils.FUNCTION_UC_GENERATE);
            if (function == null || (!gen.tools().isEmpty() && gen.tools().stream().noneMatch(t -> t.id().equals("apack_" + pack.id())))) {
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Map<String, Object> arguments = new LinkedHashMap<>();
            arguments.put("project", slcp);
            arguments.put("output", destination);
            arguments.put("sdk", sdkRoot);
            int code = AdapterPackAcUtils.runApackJob(function, arguments, new PrintStream(out, true), new PrintStream(out, true), context.log());
            context.log().internalInfo(pack.label() + ": " + out.toString(StandardCharsets.UTF_8).trim(), null);
            if (code != 0) {
                throw new UcException("The generator of " + pack.label() + " exited with " + code + ": " + out.toString(StandardCharsets.UTF_8).trim(), -1);
            }
        }
    }
}
