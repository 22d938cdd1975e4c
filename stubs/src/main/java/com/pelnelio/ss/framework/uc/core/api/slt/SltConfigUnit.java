// Stand-in for the host platform: the values of one .slconf (TOML) file, looked up as "section.key".
package com.pelnelio.ss.framework.uc.core.api.slt;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnelio.java.utils.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class SltConfigUnit implements ISltConfigUnit {
    private final JsonNode root;

    SltConfigUnit(JsonNode root) {
        this.root = root;
    }

    /** The node at "section.key" (the key may hold dots); null when absent. */
    private JsonNode find(String key) {
        int dot = key.indexOf('.');
        JsonNode section = dot < 0 ? null : root.get(key.substring(0, dot));
        return section == null ? root.get(key) : section.get(key.substring(dot + 1));
    }

    @Override
    public Result<String, String> getString(String key) {
        JsonNode value = find(key);
        if (value == null) {
            return Result.ok(null);
        }
        return value.isValueNode() ? Result.ok(value.asText()) : Result.err(key + " is not a single value");
    }

    /** A single value is a list of one. */
    @Override
    public Result<List<String>, String> getListString(String key) {
        JsonNode value = find(key);
        if (value == null) {
            return Result.ok(null);
        }
        if (value.isValueNode()) {
            return Result.ok(List.of(value.asText()));
        }
        if (!value.isArray()) {
            return Result.err(key + " is not a list");
        }
        List<String> values = new ArrayList<>();
        value.forEach(v -> values.add(v.asText()));
        return Result.ok(values);
    }

    /** The stand-in knows one property, the [toolchain] table of id to folder. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Result<Optional<T>, String> getValue(SlcConfigProperties<T> property) {
        JsonNode table = root.get(property.key());
        if (table == null) {
            return Result.ok(Optional.empty());
        }
        if (!table.isObject()) {
            return Result.err("[" + property.key() + "] is not a table");
        }
        Map<String, String> values = new LinkedHashMap<>();
        table.fields().forEachRemaining(e -> values.put(e.getKey(), e.getValue().asText()));
        return Result.ok(Optional.of((T) values));
    }
}
