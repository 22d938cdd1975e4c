// Stand-in for the host platform: an adapter pack read from the `apack.json` of its folder.
package com.pelnelio.ss.platform.api.apack.core.model.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code apack.json}: {@code id}, {@code label}, {@code studio_properties} (an object), and
 * {@code functions}: a list of {@code {type, compatibility, arguments: [...]}}.
 */
public class ExternalAdapterPack implements IAdapterPack {

    private final File root;
    private final String label;
    private final Map<String, Object> studioProperties = new LinkedHashMap<>();
    private final Map<FunctionType, IAdapterPackFunction> functions = new LinkedHashMap<>();

    public ExternalAdapterPack(File root) throws IOException {
        this.root = root;
        JsonNode json = new ObjectMapper().readTree(new File(root, "apack.json"));
        this.label = json.path("label").asText(json.path("id").asText(null));
        json.path("studio_properties").properties().forEach(e -> studioProperties.put(e.getKey(), e.getValue().asText()));
        for (JsonNode function : json.path("functions")) {
            FunctionType type = FunctionType.make(function.path("type").asText());
            List<String> arguments = new ArrayList<>();
            function.path("arguments").forEach(a -> arguments.add(a.asText()));
            functions.put(type, new Function(type, arguments, function.path("compatibility").asText(null)));
        }
    }

    public Map<String, Object> studioProperties() {
        return studioProperties;
    }

    @Override
    public Source source() {
        return Source.EXTERNAL;
    }

    @Override
    public File root() {
        return root;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public FunctionType[] functionTypes() {
        return functions.keySet().toArray(new FunctionType[0]);
    }

    @Override
    public IAdapterPackFunction function(FunctionType type) {
        return functions.get(type);
    }

    private record Function(FunctionType type, Collection<String> arguments, String compatibility) implements IAdapterPackFunction {
    }
}
