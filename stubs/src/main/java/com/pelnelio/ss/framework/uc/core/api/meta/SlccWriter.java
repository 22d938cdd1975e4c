// Stand-in for the host platform: a component turned back into the YAML model of a .slcc file.
package com.pelnelio.ss.framework.uc.core.api.meta;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.LibrarySdk;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.UcMetadata;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Writes the keys SlccParser reads, so that parsing the model again gives an equal component. */
public final class SlccWriter {

    private SlccWriter() {
    }

    /** The .slcc keys and values of the component, with paths relative to base. */
    public static Map<String, Object> convertToYamlModel(IUcComponent component, Path base) {
        Path root = base.toAbsolutePath().normalize();
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("id", component.id());
        putText(model, "label", component.label());
        putText(model, "description", component.description());
        putText(model, "category", component.category());
        if (component.quality() != ComponentQuality.UNKNOWN) {
            model.put("quality", component.quality().name().toLowerCase(Locale.ROOT));
        }
        putText(model, "package", component.packagedAs());
        putText(model, "author", component.author());
        putList(model, "tag", new ArrayList<>(component.tags()));
        putList(model, "provides", entries(component.providedApis().map(ApiRule::getProvided), (api, e) -> e.put("name", api.id())));
        putList(model, "requires", entries(component.requiredApis().map(ApiRule::getRequired), (api, e) -> e.put("name", api.id())));
        putList(model, "conflicts", entries(component.conflicts().stream(), (c, e) -> e.put("name", c.apiId())));
        putList(model, "recommends", entries(component.recommendations().stream(), (rec, e) -> {
            e.put("id", rec.recommendedId());
            rec.from().ifPresent(from -> e.put("from", from));
            putList(e, "instance", new ArrayList<>(rec.recommendedInstances()));
        }));
        putList(model, "source", entries(component.sourceFiles().stream(), (file, e) -> e.put("path", relative(root, file.physicalFile().orElseThrow()))));
        putList(model, "include", entries(component.includePaths().stream(), (inc, e) -> {
            e.put("path", relative(root, inc.includeDirectory()));
            putList(e, "file_list", entries(inc.headerFiles(),
                    (h, he) -> he.put("path", relative(inc.includeDirectory(), h.physicalFile().orElseThrow()))));
        }));
        List<Object> configs = entries(component.configFiles().stream(), (over, e) -> {
            config(root, over.data(), e);
            putText(e, "file_id", over.overrideId());
        });
        configs.addAll(entries(component.overriderConfigFiles().stream(), (over, e) -> {
            config(root, over.data(), e);
            Map<String, Object> target = new LinkedHashMap<>();
            target.put("component", over.componentId());
            over.from().ifPresent(from -> target.put("from", from));
            target.put("file_id", over.overrideId());
            over.instance().ifPresent(instance -> target.put("instance", instance));
            e.put("override", target);
        }));
        putList(model, "config_file", configs);
        putList(model, "template_file", entries(component.templates().stream(), (t, e) -> {
            e.put("path", relative(root, t.templateFile()));
            if (t.isExported()) {
                e.put("export", true);
            }
        }));
        putList(model, "other_file", entries(component.otherFiles().stream(), (file, e) -> e.put("path", relative(root, file.physicalFile().orElseThrow()))));
        putList(model, "template_contribution", entries(component.templateContributions().stream(), (c, e) -> {
            e.put("name", c.name());
            e.put("value", c.value());
        }));
        putList(model, "library", entries(component.libraries().stream().filter(lib -> lib.data() instanceof LibrarySdk),
                (lib, e) -> e.put("path", relative(root, ((LibrarySdk) lib).resolvedLibrary().physicalFile().orElseThrow()))));
        putList(model, "validation_helper", entries(component.validationScripts().stream(), (v, e) -> e.put("path", relative(root, v.script()))));
        putList(model, "validation_library", entries(component.validationLibraries().stream(), (v, e) -> e.put("path", relative(root, v.script()))));
        component.instantiability().prefix().ifPresent(prefix -> model.put("instantiable", Map.of("prefix", prefix)));
        component.metadata().filter(UcMetadata.class::isInstance).ifPresent(meta -> model.put("metadata", ((UcMetadata) meta).raw()));
        component.uiHint(UiHintId.DATA_VISIBILITY).data().ifPresent(vis -> model.put("ui_hints", Map.of("visibility", vis.toString())));
        component.customisation().flatMap(c -> c.cloneInfo()).ifPresent(clone -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("sdk", clone.sourceSdk().toString());
            data.put("component", clone.sourceComponentId());
            clone.sourceExtension().ifPresent(ext -> data.put("extension", ext.toString()));
            data.put("date", clone.date().toString());
            model.put("clone", data);
        });
        return model;
    }

    private static void config(Path root, ConfigFile config, Map<String, Object> entry) {
        entry.put("path", relative(root, config.sourceFile()));
        putText(entry, "directory", config.directory());
    }

    /** One mapping per conditional value, with its condition list when it has one. */
    private static <T> List<Object> entries(Stream<? extends IConditional<? extends T>> values, BiConsumer<T, Map<String, Object>> fill) {
        return values.map(cond -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            fill.accept(cond.data(), entry);
            if (!cond.isUnconditional()) {
                entry.put("condition", new ArrayList<>(cond.conditions()));
            }
            return (Object) entry;
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /** The path below base with '/', or the absolute path when it is elsewhere. */
    private static String relative(Path base, Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        Path folder = base.toAbsolutePath().normalize();
        if (!absolute.startsWith(folder)) {
            return absolute.toString();
        }
        return folder.relativize(absolute).toString().replace('\\', '/');
    }

    private static void putText(Map<String, Object> map, String key, String value) {
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        }
    }

    private static void putList(Map<String, Object> map, String key, Collection<?> values) {
        if (!values.isEmpty()) {
            map.put(key, values);
        }
    }
}
