// Stand-in for the host platform: a project read from its .slcp file, with its component selection.
package com.pelnelio.ss.framework.uc.core.internal.project;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.ConfigOverride;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.UcConditional;
import com.pelnelio.ss.framework.uc.core.api.UcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.IConflict;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentConfiguration.SplitSelection;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseStatus;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.ISharedExport;
import com.pelnelio.ss.framework.uc.core.api.model.ISharedImport;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.IHighlightHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.IResolvedHighlightHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.projectfilter.IProjectFilters;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;
import com.pelnelio.java.utils.SdkSemanticVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads the keys project_name, label, description, author, category, package, quality, sdk {id, version},
 * sdk_extension [{id, version}], component [{id, from, instance, condition}], configuration [{name, value, condition}],
 * requires / provides [{name, condition}], filter [{name, value}], readme [{path}], import {workspace_project},
 * export {library} and ui_hints {highlight [{path, focus}]}. A component the framework does not have is a warning of
 * severity 1; an unknown key is a warning of severity 0. When the command gives the extensions (the session's SLT
 * handling), an extension or extension component that the SDK lacks is no warning: it resolves against the first
 * framework that the command sets, which warns of what is still missing.
 */
public final class SlcpProject implements IUcProjectMutable {

    private static final Set<String> KEYS = Set.of("project_name", "label", "description", "author", "category", "package", "quality",
            "sdk", "sdk_extension", "component", "configuration", "requires", "provides", "filter", "readme", "import", "export", "ui_hints");

    /** One selection of the project; auto is true for what autoSelect() added. */
    private record Entry(IConditional<IUcProjectComponent> selection, boolean auto) {
    }

    private final Path file;
    private final IUcContext context;
    private final List<ParseIssue> errors = new ArrayList<>();
    private final List<ParseIssue> warnings = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Map<?, ?>> unresolved = new ArrayList<>();
    private boolean deferred;
    private final List<IConditional<ConfigOverride>> configuration = new ArrayList<>();
    private final List<IUcSdkExtensionId> requestedExtensions = new ArrayList<>();
    private final List<ApiRule> rules = new ArrayList<>();
    private final List<String> filterPaths = new ArrayList<>();
    private final List<SourceFile> readmes = new ArrayList<>();
    private final List<String> importedProjects = new ArrayList<>();
    private final List<String> exportedLibraries = new ArrayList<>();
    private final Map<String, Boolean> highlights = new LinkedHashMap<>();
    private IUcFramework framework;
    private Map<?, ?> model = Map.of();
    private UcSdkReference sdkReference;
    private ComponentQuality quality = ComponentQuality.UNKNOWN;
    private UcApiUtils.SelectedWithApis selection;

    private SlcpProject(Path file, IUcContext context) {
        this.file = file;
        this.context = context;
    }

    /** The project of the file; a file that does not exist gives an empty project named after it. */
    public static SlcpProject read(Path slcp, IUcFramework sdkFramework, IUcContext context, boolean extensionsGiven) {
        SlcpProject project = new SlcpProject(slcp.toAbsolutePath().normalize(), context);
        if (Files.exists(slcp)) {
            try (InputStream in = Files.newInputStream(slcp)) {
                project.model = UcFactory.yamlReader().readMap(in, slcp.toString());
            } catch (IOException e) {
                project.errors.add(new ParseIssue(slcp, "Cannot read the project: " + e.getMessage(), e, null, 1));
            }
        }
        project.load(sdkFramework, extensionsGiven);
        return project;
    }

    private void load(IUcFramework sdkFramework, boolean extensionsGiven) {
        deferred = extensionsGiven;
        model.keySet().stream().map(String::valueOf).filter(key -> !KEYS.contains(key))
                .forEach(key -> warn(key, "Unknown key '" + key + "'", 0));
        if (model.get("sdk") instanceof Map<?, ?> sdk) {
            SdkSemanticVersion.createIf(text(sdk, "version")).unwrap(e -> warn("sdk", "The SDK version is not usable: " + e, 0))
                    .ifPresent(v -> sdkReference = UcSdkReference.createWithSemver(text(sdk, "id"), v));
        }
        String qualityText = text(model, "quality");
        if (qualityText != null) {
            quality = Stream.of(ComponentQuality.values()).filter(q -> q.name().equalsIgnoreCase(qualityText)).findFirst().orElseGet(() -> {
                warn("quality", "Unknown quality '" + qualityText + "'", 0);
                return ComponentQuality.UNKNOWN;
            });
        }
        List<IUcAdditionalFramework> extensions = new ArrayList<>();
        for (Map<?, ?> ext : maps("sdk_extension")) {
            Optional<IUcAdditionalFramework> found = sdkFramework.sdkExtensions().values().stream()
                    .filter(e -> e.extensionId().name().equals(text(ext, "id")))
                    .filter(e -> text(ext, "version") == null || e.extensionId().version().toString().equals(text(ext, "version"))).findFirst();
            found.ifPresentOrElse(e -> {
                extensions.add(e);
                requestedExtensions.add(e.extensionId());
            }, () -> {
                if (!extensionsGiven) {
                    warn("sdk_extension", "The SDK has no extension " + text(ext, "id") + " " + Objects.toString(text(ext, "version"), ""), 1);
                }
            });
        }
        framework = UcProjectFramework.createWithSdkExtensions(sdkFramework, extensions, false);
        for (Map<?, ?> comp : maps("component")) {
            if (!select(comp)) {
                unresolved.add(comp);
                if (!extensionsGiven || text(comp, "from") == null) {
                    warn("component", notFound(comp), 1);
                }
            }
        }
        maps("configuration").forEach(c -> configuration.add(new UcConditional<>(ConfigOverride.createForAnyFile(text(c, "name"), text(c, "value")),
                strings(c.get("condition")))));
        maps("requires").forEach(r -> rules.add(ApiRule.required(new UcConditional<>(ApiId.make(text(r, "name")), strings(r.get("condition"))))));
        maps("provides").forEach(r -> rules.add(ApiRule.provided(new UcConditional<>(ApiId.make(text(r, "name")), strings(r.get("condition"))))));
        maps("filter").forEach(f -> strings(f.get("value")).forEach(v -> filterPaths.add(text(f, "name") + "|" + v)));
        Path folder = file.getParent();
        maps("readme").forEach(r -> readmes.add(SourceFile.from(Path.of(text(r, "path")).getFileName().toString(), List.of(),
                folder.resolve(text(r, "path")).normalize())));
        if (model.get("import") instanceof Map<?, ?> imports) {
            importedProjects.addAll(strings(imports.get("workspace_project")));
        }
        if (model.get("export") instanceof Map<?, ?> exports) {
            exportedLibraries.addAll(strings(exports.get("library")));
        }
        if (model.get("ui_hints") instanceof Map<?, ?> hints && hints.get("highlight") instanceof List<?> list) {
            list.stream().filter(Map.class::isInstance).map(Map.class::cast).filter(h -> h.get("path") != null)
                    .forEach(h -> highlights.put(String.valueOf(h.get("path")), Boolean.parseBoolean(String.valueOf(h.get("focus")))));
        }
    }

    /** Adds the selections of a .slcp component entry when the framework has its component. */
    private synchronized boolean select(Map<?, ?> comp) {
        String id = text(comp, "id");
        String from = text(comp, "from");
        String unique = from == null ? id : UcAdditionalFrameworkUtils.mangleIdIfNeeded(id, ImmutableSdkExtensionSoftReference.make(from));
        Optional<IUcComponent> found = id == null ? Optional.empty() : framework.findComponent(unique);
        if (found.isEmpty()) {
            return false;
        }
        List<String> conditions = strings(comp.get("condition"));
        List<String> instances = strings(comp.get("instance"));
        if (instances.isEmpty()) {
            entries.add(new Entry(new UcConditional<>(UcProjectComponent.create(found.get()), conditions), false));
        }
        instances.forEach(inst -> entries.add(new Entry(new UcConditional<>(UcInstancedComponent.create(found.get(), inst), conditions), false)));
        return true;
    }

    private static String notFound(Map<?, ?> comp) {
        return "Component " + ApiPartaker.calculateDisplayableId(String.valueOf(text(comp, "id")), Optional.ofNullable(text(comp, "from"))) + " was not found";
    }

    private void warn(String key, String message, int severity) {
        warnings.add(new ParseIssue(file, message, null, key, severity));
    }

    private List<Map<?, ?>> maps(String key) {
        Object value = model.get(key);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            errors.add(new ParseIssue(file, "'" + key + "' is not a list", null, key, 1));
            return List.of();
        }
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object entry : list) {
            if (entry instanceof Map<?, ?> map && (map.get("id") != null || map.get("name") != null || map.get("path") != null)) {
                found.add(map);
            } else {
                errors.add(new ParseIssue(file, "An entry of '" + key + "' has no id, name or path", null, key, 1));
            }
        }
        return found;
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }

    /** The .slcp file. */
    public Path file() {
        return file;
    }

    /** The SDK the project names (sdk: {id, version}); empty when it names none. */
    public Optional<UcSdkReference> sdkReference() {
        return Optional.ofNullable(sdkReference);
    }

    /** The project read as YAML, for writing it back. */
    public Map<?, ?> model() {
        return model;
    }

    private synchronized UcApiUtils.SelectedWithApis selection() {
        if (selection == null) {
            selection = UcApiUtils.calculateAllRequiredComponents(this, selectedComponents(), framework);
        }
        return selection;
    }

    private synchronized void changed() {
        selection = null;
    }

    @Override
    public String id() {
        return Optional.ofNullable(text(model, "project_name")).orElseGet(() -> {
            String name = file.getFileName().toString();
            return name.endsWith(".slcp") ? name.substring(0, name.length() - 5) : name;
        });
    }

    @Override
    public String label() {
        return Optional.ofNullable(text(model, "label")).orElse(id());
    }

    @Override
    public String projectName() {
        return id();
    }

    @Override
    public String description() {
        return text(model, "description");
    }

    @Override
    public String author() {
        return text(model, "author");
    }

    @Override
    public String category() {
        return text(model, "category");
    }

    @Override
    public ComponentQuality quality() {
        return quality;
    }

    @Override
    public String packagedAs() {
        return text(model, "package");
    }

    @Override
    public List<SourceFile> readmeFiles() {
        return List.copyOf(readmes);
    }

    @Override
    public IProjectFilters projectFilters() {
        return new IProjectFilters() {
            @Override
            public List<String> getAllProjectFilterPaths() {
                return List.copyOf(filterPaths);
            }

            @Override
            public int getMaxPathLength() {
                return 2;
            }

            @Override
            public String toString() {
                return filterPaths.toString();
            }
        };
    }

    @Override
    public ISharedImport imports() {
        return () -> ImmutableList.copyOf(importedProjects);
    }

    @Override
    public ISharedExport exports() {
        return () -> ImmutableList.copyOf(exportedLibraries);
    }

    @Override
    public IUcFramework ucFramework() {
        return framework;
    }

    @Override
    public IUcContext context() {
        return context;
    }

    @Override
    public IMetaParseStatus parseStatus() {
        return new IMetaParseStatus() {
            @Override
            public Stream<ParseIssue> errors() {
                return List.copyOf(errors).stream();
            }

            @Override
            public Stream<ParseIssue> warnings() {
                return List.copyOf(warnings).stream();
            }

            @Override
            public Optional<Path> parseLocation() {
                return Optional.of(file);
            }
        };
    }

    @Override
    public synchronized Stream<IConditional<String>> selectedComponents() {
        return entries.stream().map(e -> e.selection().<String>map(IUcProjectComponent::id)).distinct().toList().stream();
    }

    @Override
    public synchronized boolean hasComponent(String componentId) {
        return entries.stream().anyMatch(e -> e.selection().data().id().equals(componentId));
    }

    @Override
    public synchronized Collection<IConditional<UcInstancedComponent>> instancesFor(IUcComponent component) {
        return entries.stream().map(Entry::selection).filter(s -> s.data() instanceof UcInstancedComponent i && i.id().equals(component.id()))
                .map(s -> s.<UcInstancedComponent>map(UcInstancedComponent.class::cast)).toList();
    }

    @Override
    public Collection<IUcSdkExtensionId> requestedSdkExtensions() {
        return List.copyOf(requestedExtensions);
    }

    /** Adds what the selection autoselects to the project's selections, marked as autoselected. */
    @Override
    public void autoSelect() {
        List<IUcComponent> auto = selection().trulySelected().stream().filter(c -> !hasComponent(c.id())).toList();
        synchronized (this) {
            auto.forEach(c -> entries.add(new Entry(IConditional.unconditional(UcProjectComponent.create(c)), true)));
        }
        changed();
    }

    @Override
    public ISelectionMeta selectionMetaFor(String componentId) {
        boolean user;
        boolean listedAuto;
        synchronized (this) {
            user = entries.stream().anyMatch(e -> !e.auto() && e.selection().data().id().equals(componentId));
            listedAuto = entries.stream().anyMatch(e -> e.auto() && e.selection().data().id().equals(componentId));
        }
        boolean auto = !user && (listedAuto || selection().trulySelected().stream().anyMatch(c -> c.id().equals(componentId)));
        return new SelectionMeta(user, auto);
    }

    /** How one component is selected; who() is how it came to be selected, the same here. */
    private record SelectionMeta(boolean isUserSelected, boolean isAutoSelected) implements ISelectionMeta {
        @Override
        public ISelectionMeta who() {
            return this;
        }
    }

    @Override
    public SplitSelection splitByExplicitImplicit(Collection<? extends ApiPartaker> selections) {
        List<ApiPartaker> explicit = new ArrayList<>();
        List<ApiPartaker> implicit = new ArrayList<>();
        List<ApiPartaker> other = new ArrayList<>();
        for (ApiPartaker partaker : selections) {
            if (!(partaker instanceof IUcComponent)) {
                other.add(partaker);
            } else if (selectionMetaFor(partaker.id()).isUserSelected()) {
                explicit.add(partaker);
            } else {
                implicit.add(partaker);
            }
        }
        return new SplitSelection(explicit, implicit, other);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> UiHint<T> uiHint(UiHintId<T> id) {
        if (id == UiHintId.HIGHLIGHTED_FILES && !highlights.isEmpty()) {
            IHighlightHint hint = project -> new IResolvedHighlightHint() {
                @Override
                public Optional<String> focus() {
                    return highlights.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).findFirst();
                }

                @Override
                public Collection<String> highlighted() {
                    return List.copyOf(highlights.keySet());
                }
            };
            return new UiHint<>(Optional.of((T) hint));
        }
        return new UiHint<>(Optional.empty());
    }

    @Override
    public Optional<String> selectable() {
        return Optional.empty();
    }

    @Override
    public Stream<ApiRule> providedApis() {
        return rules.stream().filter(ApiRule::isProvided);
    }

    @Override
    public Stream<ApiRule> requiredApis() {
        return rules.stream().filter(r -> !r.isProvided());
    }

    @Override
    public ImmutableList<IConditional<IConflict>> conflicts() {
        return ImmutableList.of();
    }

    @Override
    public synchronized Stream<IConditional<IUcProjectComponent>> selectedProjectComponents() {
        return entries.stream().map(Entry::selection).toList().stream();
    }

    /** A selection of a component without an instance name stands for every selection of the component. */
    @Override
    public void removeProjectComponents(List<IConditional<IUcProjectComponent>> components) {
        Set<String> whole = components.stream().map(IConditional::data).filter(UcProjectComponent.class::isInstance)
                .map(IUcProjectComponent::id).collect(java.util.stream.Collectors.toSet());
        synchronized (this) {
            entries.removeIf(e -> components.contains(e.selection()) || whole.contains(e.selection().data().id()));
        }
        changed();
    }

    @Override
    public void addUnconditionalComponents(Stream<IUcProjectComponent> components) {
        List<IUcProjectComponent> added = components.toList();
        synchronized (this) {
            added.stream().map(IConditional::unconditional).filter(s -> entries.stream().noneMatch(e -> e.selection().equals(s)))
                    .forEach(s -> entries.add(new Entry(s, false)));
        }
        changed();
    }

    @Override
    public List<IConditional<ConfigOverride>> configurationOverrides() {
        return configuration;
    }

    @Override
    public void clearRequestedSdkExtensions() {
        requestedExtensions.clear();
    }

    @Override
    public void addRequestedSdkExtension(IUcSdkExtensionId extension) {
        requestedExtensions.add(extension);
    }

    @Override
    public void setUcFramework(IUcProjectFramework framework) {
        this.framework = framework;
        // the .slcp's components that the SDK lacked may come from the extensions of this framework
        unresolved.removeIf(this::select);
        if (deferred) {
            deferred = false;
            unresolved.stream().filter(c -> text(c, "from") != null).forEach(c -> context.log().userWarning(notFound(c), null));
        }
        changed();
    }

    @Override
    public String toString() {
        return id() + " (" + file + ")";
    }

    /** The configuration values of the project whose conditions the APIs meet, by name; the first of a name wins. */
    public Map<String, String> configurationValues(Set<String> apis) {
        Map<String, String> values = new LinkedHashMap<>();
        UcApiUtils.satisfyConditionalsRaw(configuration.stream(), apis).forEach(o -> values.putIfAbsent(o.name(), o.value()));
        return values;
    }
}
