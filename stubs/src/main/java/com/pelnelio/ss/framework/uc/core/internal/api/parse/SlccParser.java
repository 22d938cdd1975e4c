// Stand-in for the host platform: parses one component file (.slcc).
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.ILibrary;
import com.pelnelio.ss.framework.uc.core.api.LibrarySdk;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.UcConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.Customisation;
import com.pelnelio.ss.framework.uc.core.api.comp.IConflict;
import com.pelnelio.ss.framework.uc.core.api.comp.IOverrideable;
import com.pelnelio.ss.framework.uc.core.api.comp.IRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcTemplateFile;
import com.pelnelio.ss.framework.uc.core.api.comp.Instantiability;
import com.pelnelio.ss.framework.uc.core.api.comp.Overrider;
import com.pelnelio.ss.framework.uc.core.api.comp.TemplateContribution;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcConflict;
import com.pelnelio.ss.framework.uc.core.api.comp.UcOverrideable;
import com.pelnelio.ss.framework.uc.core.api.comp.UcRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine.ParseReportingLevel;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.UcMetadata;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.VisibilityHint;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.internal.api.comp.UcTemplateFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads the keys of the host-standin .slcc format. Paths are relative to the resolver's folder (the SDK or
 * extension root); a missing file is a warning at RELEASE reporting level. A missing id, an unknown quality
 * or an entry without its name is an error; an unknown key is a warning.
 */
public final class SlccParser {
    private final DefaultMetaPathResolver resolver;
    private final Set<ComponentQuality> validQualities;
    private final IUnifiedLogger logger;

    public SlccParser(DefaultMetaPathResolver resolver, Set<ComponentQuality> validQualities, IUnifiedLogger logger) {
        this.resolver = resolver;
        this.validQualities = validQualities;
        this.logger = logger;
    }

    /** The component; warnings and errors go to the engine, a file that cannot be read at all throws. */
    public UcComponent parse(IMetaParseEngine engine, IMetaSource slcc) throws UcParsingException {
        Map<?, ?> model;
        try (InputStream in = Files.newInputStream(slcc.path())) {
            model = UcFactory.yamlReader().readMap(in, slcc.reportedLocation());
        } catch (IOException e) {
            throw new UcParsingException("Cannot read " + slcc.reportedLocation() + ": " + e.getMessage());
        }
        return parseModel(engine, slcc, model);
    }

    /** The component of an already read .slcc mapping. */
    public UcComponent parseModel(IMetaParseEngine engine, IMetaSource source, Map<?, ?> model) {
        Reader r = new Reader(engine, source.path());
        UcComponent.Builder b = UcComponent.builder(source);
        model.keySet().stream().map(String::valueOf).filter(key -> SlccKey.find(key) == SlccKey.UNKNOWN)
                .forEach(key -> r.warn(key, "Unknown key '" + key + "'"));
        String id = text(model, "id");
        if (id == null || id.isBlank()) {
            r.error("id", "The component has no id");
        } else {
            b.setId(id);
        }
        Optional.ofNullable(text(model, "label")).ifPresent(b::setLabel);
        Optional.ofNullable(text(model, "description")).ifPresent(b::setDescription);
        Optional.ofNullable(text(model, "category")).ifPresent(b::setCategory);
        Optional.ofNullable(text(model, "package")).ifPresent(b::setPackagedAs);
        Optional.ofNullable(text(model, "author")).ifPresent(b::setAuthor);
        String quality = text(model, "quality");
        if (quality != null) {
            Optional<ComponentQuality> known = validQualities.stream().filter(q -> q.name().equalsIgnoreCase(quality)).findFirst();
            known.ifPresentOrElse(b::setQuality, () -> r.error("quality", "Unknown quality '" + quality + "'"));
        }
        strings(model.get("tag")).forEach(b::addTag);
        r.entries(model, "provides", "name", e -> ApiRule.provided(conditional(e, ApiId.make(text(e, "name"))))).forEach(b::addDependency);
        r.entries(model, "requires", "name", e -> ApiRule.required(conditional(e, ApiId.make(text(e, "name"))))).forEach(b::addDependency);
        r.entries(model, "conflicts", "name", e -> SlccParser.<IConflict>conditional(e, new UcConflict(text(e, "name")))).forEach(b::addConflict);
        r.entries(model, "recommends", "id", e -> SlccParser.<IRecommendation>conditional(e, new UcRecommendation(text(e, "id"),
                Optional.ofNullable(text(e, "from")), strings(e.get("instance"))))).forEach(b::addRecommendation);
        r.entries(model, "source", "path", e -> conditional(e, r.sourceFile("source", text(e, "path")))).forEach(b::addSourcePaths);
        r.entries(model, "include", "path", e -> conditional(e, r.include(e))).forEach(b::addIncludePath);
        for (Map<?, ?> e : r.entries(model, "config_file", "path", e -> e)) {
            Path file = r.file("config_file", text(e, "path"));
            ConfigFile config = new ConfigFile(file.getParent(), file.getFileName().toString(), textOr(e, "directory", ""));
            if (e.get("override") instanceof Map<?, ?> over) {
                b.addOverriderConfigFile(conditional(e, new Overrider<>(textOr(over, "component", ""), Optional.ofNullable(text(over, "from")),
                        textOr(over, "file_id", ""), Optional.ofNullable(text(over, "instance")), config)));
            } else {
                b.addOverrideableConfigFile(SlccParser.<IOverrideable<ConfigFile.Builder>>conditional(e, new UcOverrideable<>(ConfigFile.builder(config), textOr(e, "file_id", ""))));
            }
        }
        r.entries(model, "template_file", "path", e -> SlccParser.<IUcTemplateFile>conditional(e, new UcTemplateFile(r.file("template_file", text(e, "path")),
                Boolean.parseBoolean(textOr(e, "export", "false"))))).forEach(b::addTemplateFile);
        r.entries(model, "other_file", "path", e -> conditional(e, r.sourceFile("other_file", text(e, "path")))).forEach(b::addOtherFile);
        r.entries(model, "template_contribution", "name", e -> conditional(e, new TemplateContribution(text(e, "name"), e.get("value"))))
                .forEach(b::addTemplateContribution);
        r.entries(model, "library", "path", e -> SlccParser.<ILibrary>conditional(e, new LibrarySdk(r.sourceFile("library", text(e, "path"))))).forEach(b::addLibrary);
        r.entries(model, "validation_helper", "path", e -> conditional(e, ValidationScript.fromFile(r.file("validation_helper", text(e, "path")))))
                .forEach(b::addValidationScript);
        r.entries(model, "validation_library", "path", e -> conditional(e, ValidationScript.fromFile(r.file("validation_library", text(e, "path")))))
                .forEach(b::addValidationLibrary);
        if (model.get("instantiable") instanceof Map<?, ?> inst) {
            b.setInstantiability(new Instantiability(textOr(inst, "prefix", "inst")));
        }
        if (model.get("metadata") instanceof Map<?, ?> meta) {
            Map<String, Object> raw = new LinkedHashMap<>();
            meta.forEach((k, v) -> raw.put(String.valueOf(k), v));
            b.setMetadata(new UcMetadata(raw));
        }
        if (model.get("ui_hints") instanceof Map<?, ?> hints && hints.get("visibility") != null) {
            b.setUiHint(UiHintId.DATA_VISIBILITY, new VisibilityHint(text(hints, "visibility")));
        }
        if (model.get("clone") instanceof Map<?, ?> clone) {
            try {
                b.setCloneData(Customisation.CloneInfo.cloneNow(UcSdkReference.fromCombinedString(text(clone, "sdk")).okValue(),
                        text(clone, "component"), Optional.ofNullable(text(clone, "extension"))
                                .map(ext -> UcSdkReference.fromCombinedString(ext).okValue()).orElse(null),
                        Clock.fixed(Instant.parse(text(clone, "date")), ZoneOffset.UTC)));
            } catch (RuntimeException e) {
                r.error("clone", "The clone data is not {sdk: id:version, component, extension, date}: " + e.getMessage());
            }
        }
        return b.build();
    }

    private static <T> IConditional<T> conditional(Map<?, ?> entry, T data) {
        return new UcConditional<>(data, strings(entry.get("condition")));
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String textOr(Map<?, ?> map, String key, String fallback) {
        return Optional.ofNullable(text(map, key)).orElse(fallback);
    }

    /** A list of texts; a single text is a list of one. */
    private static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }

    /** Reports issues about one file and resolves its paths. */
    private final class Reader {
        private final IMetaParseEngine engine;
        private final Path file;

        Reader(IMetaParseEngine engine, Path file) {
            this.engine = engine;
            this.file = file;
        }

        void warn(String key, String message) {
            engine.warning(new ParseIssue(file, message, null, key, 0));
        }

        void error(String key, String message) {
            engine.error(new ParseIssue(file, message, null, key, 1));
        }

        /** The mapping entries of the list under key that have the named field, each made into a value. */
        <T> List<T> entries(Map<?, ?> model, String key, String field, Function<Map<?, ?>, T> make) {
            Object value = model.get(key);
            List<T> made = new ArrayList<>();
            if (value == null) {
                return made;
            }
            if (!(value instanceof List<?> list)) {
                error(key, "'" + key + "' is not a list");
                return made;
            }
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map && map.get(field) != null) {
                    made.add(make.apply(map));
                } else {
                    error(key, "An entry of '" + key + "' has no '" + field + "'");
                }
            }
            return made;
        }

        Path file(String key, String path) {
            Path resolved = resolver.resolve(path);
            if (engine.reportingLevel() == ParseReportingLevel.RELEASE && !Files.exists(resolved)) {
                warn(key, "The file " + path + " does not exist");
            }
            return resolved;
        }

        /** Named by its file name, under the folders of its path below the root. */
        SourceFile sourceFile(String key, String path) {
            return sourceFileAt(file(key, path));
        }

        SourceFile sourceFileAt(Path physical) {
            Path relative = physical.startsWith(resolver.root()) ? resolver.root().relativize(physical) : physical.getFileName();
            List<String> category = new ArrayList<>();
            for (int i = 0; i < relative.getNameCount() - 1; i++) {
                category.add(relative.getName(i).toString());
            }
            return SourceFile.from(physical.getFileName().toString(), category, physical);
        }

        /** The folder of path with the headers of its file_list, relative to that folder. */
        ResolvedInclude include(Map<?, ?> entry) {
            Path folder = file("include", text(entry, "path"));
            List<IConditional<SourceFile>> headers = new ArrayList<>();
            entries(entry, "file_list", "path", e -> conditional(e, e)).forEach(header -> {
                Path physical = folder.resolve(text(header.data(), "path")).normalize();
                if (engine.reportingLevel() == ParseReportingLevel.RELEASE && !Files.exists(physical)) {
                    warn("include", "The file " + physical + " does not exist");
                }
                headers.add(header.map(h -> sourceFileAt(physical)));
            });
            return new ResolvedInclude(headers, folder);
        }
    }

    // Members the uc> console (003) calls.
    /** A parser that takes components of every quality. */
    public SlccParser(DefaultMetaPathResolver resolver) {
        this(resolver, EnumSet.allOf(ComponentQuality.class), null);
    }
}
