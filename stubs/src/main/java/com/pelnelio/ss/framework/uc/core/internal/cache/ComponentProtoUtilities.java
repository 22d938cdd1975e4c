// Stand-in for the host platform: turns a component into its component-cache form and back.
package com.pelnelio.ss.framework.uc.core.internal.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQualityUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SlccWriter;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** The cache form is JSON: the folder the component's paths are relative to, and its .slcc model. */
public final class ComponentProtoUtilities {
    private static final ObjectMapper JSON = new ObjectMapper();

    private ComponentProtoUtilities() {
    }

    public static byte[] toCacheComponent(IUcComponent component) {
        Path root = component.framework() != null ? component.framework().directory().toPath() : component.metaSource().path().getParent();
        Map<String, Object> cached = new LinkedHashMap<>();
        cached.put("root", root.toAbsolutePath().normalize().toString());
        cached.put("model", SlccWriter.convertToYamlModel(component, root));
        try {
            return JSON.writeValueAsBytes(cached);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The component, without the framework it belongs to. */
    public static IUcComponent toComponent(byte[] cached, IMetaSource source) throws IOException {
        Map<?, ?> read = JSON.readValue(cached, Map.class);
        if (!(read.get("root") instanceof String root) || !(read.get("model") instanceof Map<?, ?> model)) {
            throw new IOException("Not a cached component: " + source.reportedLocation());
        }
        IMetaParseEngine engine = UcFactory.parseEngine();
        IUcComponent component = new SlccParser(DefaultMetaPathResolver.fromFile(Path.of(root)), ComponentQualityUtils.getAllQualitiesFor(0), null)
                .parseModel(engine, source, model);
        if (engine.hasError()) {
            throw new IOException("Cached component " + source.reportedLocation() + " does not parse: "
                    + engine.errors().map(ParseIssue::message).collect(Collectors.joining("; ")));
        }
        return component;
    }
}
