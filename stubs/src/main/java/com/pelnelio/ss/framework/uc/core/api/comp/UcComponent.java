// Stand-in for the host platform: the plain component value, equal on its content, made by its builder.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.ILibrary;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetadata;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class UcComponent implements IUcComponent {

    private final Builder b;

    private UcComponent(Builder from) {
        // A copy, so that later changes to the builder do not reach this component.
        this.b = new Builder(from);
    }

    public static Builder builder(IMetaSource source) {
        Builder builder = new Builder();
        builder.metaSource = source;
        return builder;
    }

    /** A builder that starts as a copy of the given component. */
    public static Builder builder(IUcComponent from) {
        Builder builder = new Builder();
        builder.metaSource = from.metaSource();
        builder.framework = from.framework();
        builder.id = from.id();
        builder.label = from.label();
        builder.description = from.description();
        builder.author = from.author();
        builder.category = from.category();
        builder.packagedAs = from.packagedAs();
        builder.quality = from.quality();
        builder.instantiability = from.instantiability();
        builder.tags.addAll(from.tags());
        builder.documentation.addAll(from.documentation());
        builder.customDocumentation.addAll(from.customDocumentation());
        builder.sourceFiles.addAll(from.sourceFiles());
        builder.otherFiles.addAll(from.otherFiles());
        builder.includePaths.addAll(from.includePaths());
        from.providedApis().forEach(builder.rules::add);
        from.requiredApis().forEach(builder.rules::add);
        builder.recommendations.addAll(from.recommendations());
        builder.templates.addAll(from.templates());
        builder.libraries.addAll(from.libraries());
        builder.templateContributions.addAll(from.templateContributions());
        builder.validationScripts.addAll(from.validationScripts());
        builder.validationLibraries.addAll(from.validationLibraries());
        builder.configFiles.addAll(from.configFiles());
        builder.overriderConfigFiles.addAll(from.overriderConfigFiles());
        builder.conflicts.addAll(from.conflicts());
        builder.metadata = from.metadata().orElse(null);
        builder.customisation = from.customisation().orElse(null);
        if (from instanceof UcComponent c) {
            builder.uiHints.putAll(c.b.uiHints);
        }
        return builder;
    }

    @Override public String id() { return b.id; }
    @Override public String label() { return b.label; }
    @Override public String description() { return b.description; }
    @Override public String author() { return b.author; }
    @Override public String category() { return b.category; }
    @Override public ComponentQuality quality() { return b.quality; }
    @Override public String qualityDescription() { return b.quality.name().toLowerCase(Locale.ROOT); }
    @Override public Collection<String> tags() { return List.copyOf(b.tags); }
    @Override public String packagedAs() { return b.packagedAs; }
    @Override public Instantiability instantiability() { return b.instantiability; }
    @Override public IMetaSource metaSource() { return b.metaSource; }
    @Override public IUcFrameworkCommon framework() { return b.framework; }
    @Override public Optional<String> selectable() { return Optional.of(b.id); }
    @Override public Collection<IConditional<IUcBaseDocumentable>> documentation() { return List.copyOf(b.documentation); }
    @Override public Collection<IConditional<IUcBaseDocumentable>> customDocumentation() { return List.copyOf(b.customDocumentation); }
    @Override public Collection<IConditional<SourceFile>> sourceFiles() { return List.copyOf(b.sourceFiles); }
    @Override public Collection<IConditional<SourceFile>> otherFiles() { return List.copyOf(b.otherFiles); }
    @Override public Collection<IConditional<ResolvedInclude>> includePaths() { return List.copyOf(b.includePaths); }
    @Override public Stream<ApiRule> providedApis() { return b.rules.stream().filter(ApiRule::isProvided); }
    @Override public Stream<ApiRule> requiredApis() { return b.rules.stream().filter(r -> !r.isProvided()); }
    @Override public ImmutableList<IConditional<IRecommendation>> recommendations() { return ImmutableList.copyOf(b.recommendations); }
    @Override public Collection<IConditional<IUcTemplateFile>> templates() { return List.copyOf(b.templates); }
    @Override public Collection<IConditional<ILibrary>> libraries() { return List.copyOf(b.libraries); }
    @Override public Collection<IConditional<TemplateContribution>> templateContributions() { return List.copyOf(b.templateContributions); }
    @Override public ImmutableList<IConditional<ValidationScript>> validationScripts() { return ImmutableList.copyOf(b.validationScripts); }
    @Override public ImmutableList<IConditional<ValidationScript>> validationLibraries() { return ImmutableList.copyOf(b.validationLibraries); }
    @Override public Collection<IConditional<IOverrideable<ConfigFile>>> configFiles() { return List.copyOf(b.configFiles); }
    @Override public Collection<IConditional<Overrider<ConfigFile>>> overriderConfigFiles() { return List.copyOf(b.overriderConfigFiles); }
    @Override public ImmutableList<IConditional<IConflict>> conflicts() { return ImmutableList.copyOf(b.conflicts); }
    @Override public Optional<IUcMetadata> metadata() { return Optional.ofNullable(b.metadata); }
    @Override public Optional<Customisation> customisation() { return Optional.ofNullable(b.customisation); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> UiHint<T> uiHint(UiHintId<T> id) {
        // Each hint is stored under its id with the data type that id names.
        return new UiHint<>(Optional.ofNullable((T) b.uiHints.get(id)));
    }

    /** The content that decides equality: everything but the framework the component sits in. */
    private List<Object> content() {
        return Arrays.asList(b.metaSource, b.id, b.label, b.description, b.author, b.category, b.packagedAs, b.quality,
                b.instantiability, b.tags, b.documentation, b.customDocumentation, b.sourceFiles, b.otherFiles, b.includePaths,
                b.rules, b.recommendations, b.templates, b.libraries, b.templateContributions, b.validationScripts,
                b.validationLibraries, b.configFiles, b.overriderConfigFiles, b.conflicts, b.metadata, b.customisation, b.uiHints);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UcComponent c && content().equals(c.content());
    }

    @Override
    public int hashCode() {
        return content().hashCode();
    }

    @Override
    public String toString() {
        return b.id;
    }

    public static final class Builder {

        private IMetaSource metaSource;
        private IUcFrameworkCommon framework;
        private String id = "";
        private String label = "";
        private String description = "";
        private String author = "";
        private String category = "";
        private String packagedAs = "";
        private ComponentQuality quality = ComponentQuality.UNKNOWN;
        private Instantiability instantiability = new Instantiability(null);
        private final List<String> tags = new ArrayList<>();
        private final List<IConditional<IUcBaseDocumentable>> documentation = new ArrayList<>();
        private final List<IConditional<IUcBaseDocumentable>> customDocumentation = new ArrayList<>();
        private final List<IConditional<SourceFile>> sourceFiles = new ArrayList<>();
        private final List<IConditional<SourceFile>> otherFiles = new ArrayList<>();
        private final List<IConditional<ResolvedInclude>> includePaths = new ArrayList<>();
        private final List<ApiRule> rules = new ArrayList<>();
        private final List<IConditional<IRecommendation>> recommendations = new ArrayList<>();
        private final List<IConditional<IUcTemplateFile>> templates = new ArrayList<>();
        private final List<IConditional<ILibrary>> libraries = new ArrayList<>();
        private final List<IConditional<TemplateContribution>> templateContributions = new ArrayList<>();
        private final List<IConditional<ValidationScript>> validationScripts = new ArrayList<>();
        private final List<IConditional<ValidationScript>> validationLibraries = new ArrayList<>();
        private final List<IConditional<IOverrideable<ConfigFile>>> configFiles = new ArrayList<>();
        private final List<IConditional<Overrider<ConfigFile>>> overriderConfigFiles = new ArrayList<>();
        private final List<IConditional<IConflict>> conflicts = new ArrayList<>();
        private IUcMetadata metadata;
        private Customisation customisation;
        private final Map<UiHintId<?>, Object> uiHints = new HashMap<>();

        private Builder() {
        }

        private Builder(Builder from) {
            metaSource = from.metaSource;
            framework = from.framework;
            id = from.id;
            label = from.label;
            description = from.description;
            author = from.author;
            category = from.category;
            packagedAs = from.packagedAs;
            quality = from.quality;
            instantiability = from.instantiability;
            tags.addAll(from.tags);
            documentation.addAll(from.documentation);
            customDocumentation.addAll(from.customDocumentation);
            sourceFiles.addAll(from.sourceFiles);
            otherFiles.addAll(from.otherFiles);
            includePaths.addAll(from.includePaths);
            rules.addAll(from.rules);
            recommendations.addAll(from.recommendations);
            templates.addAll(from.templates);
            libraries.addAll(from.libraries);
            templateContributions.addAll(from.templateContributions);
            validationScripts.addAll(from.validationScripts);
            validationLibraries.addAll(from.validationLibraries);
            configFiles.addAll(from.configFiles);
            overriderConfigFiles.addAll(from.overriderConfigFiles);
            conflicts.addAll(from.conflicts);
            metadata = from.metadata;
            customisation = from.customisation;
            uiHints.putAll(from.uiHints);
        }

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setAuthor(String author) { this.author = author; return this; }
        public Builder setQuality(ComponentQuality quality) { this.quality = quality; return this; }
        public Builder addTag(String tag) { tags.add(tag); return this; }
        /** A provided or required API, as the rule says. */
        public Builder addDependency(ApiRule rule) { rules.add(rule); return this; }
        public Builder setCloneData(Customisation.CloneInfo cloneInfo) { customisation = new Customisation(cloneInfo); return this; }
        public Builder clearSourcePaths() { sourceFiles.clear(); return this; }
        public Builder addSourcePaths(IConditional<SourceFile> source) { sourceFiles.add(source); return this; }
        public Builder clearConfigFiles() { configFiles.clear(); return this; }
        public Builder addOverrideableConfigFile(IConditional<IOverrideable<ConfigFile.Builder>> config) {
            configFiles.add(config.map(over -> over.map(ConfigFile.Builder::build)));
            return this;
        }
        public Builder clearOverriderConfigFiles() { overriderConfigFiles.clear(); return this; }
        public Builder addOverriderConfigFile(IConditional<Overrider<ConfigFile>> over) { overriderConfigFiles.add(over); return this; }
        public Builder clearIncludePaths() { includePaths.clear(); return this; }
        public Builder addIncludePath(IConditional<ResolvedInclude> include) { includePaths.add(include); return this; }
        public Builder clearValidationScripts() { validationScripts.clear(); return this; }
        public Builder addValidationScript(IConditional<ValidationScript> script) { validationScripts.add(script); return this; }
        public Builder clearValidationLibraries() { validationLibraries.clear(); return this; }
        public Builder addValidationLibrary(IConditional<ValidationScript> library) { validationLibraries.add(library); return this; }
        public Builder clearTemplateFiles() { templates.clear(); return this; }
        public Builder addTemplateFile(IConditional<IUcTemplateFile> template) { templates.add(template); return this; }
        public Builder clearLibraries() { libraries.clear(); return this; }
        public Builder addLibrary(IConditional<ILibrary> library) { libraries.add(library); return this; }
        public Builder setFramework(IUcFrameworkCommon framework) { this.framework = framework; return this; }
        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setCategory(String category) { this.category = category; return this; }
        public Builder setPackagedAs(String packagedAs) { this.packagedAs = packagedAs; return this; }
        public Builder setInstantiability(Instantiability instantiability) { this.instantiability = instantiability; return this; }
        public Builder addOtherFile(IConditional<SourceFile> other) { otherFiles.add(other); return this; }
        public Builder addRecommendation(IConditional<IRecommendation> recommendation) { recommendations.add(recommendation); return this; }
        public Builder addTemplateContribution(IConditional<TemplateContribution> contribution) { templateContributions.add(contribution); return this; }
        public Builder addConflict(IConditional<IConflict> conflict) { conflicts.add(conflict); return this; }
        public Builder setMetadata(IUcMetadata metadata) { this.metadata = metadata; return this; }
        public <T> Builder setUiHint(UiHintId<T> id, T data) { uiHints.put(id, data); return this; }

        public UcComponent build() {
            return new UcComponent(this);
        }
    }
}
