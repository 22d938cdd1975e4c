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
 * {@code functions}: a list of {@code {type, compatibility, arguments: [...], command: [...]}}, where
 * {@code command} is the program (relative to the pack's folder, else found on the path) and its
 * arguments.
 */
public class ExternalAdapterPack implements IAdapterPack {

    private final File root;
    private final String id;
    private final String label;
    private final Map<String, Object> studioProperties = new LinkedHashMap<>();
    private final Map<FunctionType, IAdapterPackFunction> functions = new LinkedHashMap<>();

    public ExternalAdapterPack(File root) throws IOException {
        this.root = root;
        JsonNode json = new ObjectMapper().readTree(new File(root, "apack.json"));
        this.id = json.path("id").asText(root.getName());
        this.label = json.path("label").asText(id);
        json.path("studio_properties").properties().forEach(e -> studioProperties.put(e.getKey(), e.getValue().asText()));
        for (JsonNode function : json.path("functions")) {
            FunctionType type = FunctionType.make(function.path("type").asText());
            List<String> arguments = new ArrayList<>();
            function.path("arguments").forEach(a -> arguments.add(a.asText()));
            List<String> command = new ArrayList<>();
            function.path("command").forEach(c -> command.add(c.asText()));
            functions.put(type, new Function(type, arguments, function.path("compatibility").asText(null), root, command));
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
    public String id() {
        return id;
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

    /** A function of the pack: the pack's folder and the command that runs it. */
    public record Function(FunctionType type, Collection<String> arguments, String compatibility, File root, List<String> command)
            implements IAdapterPackFunction {
    }
}
