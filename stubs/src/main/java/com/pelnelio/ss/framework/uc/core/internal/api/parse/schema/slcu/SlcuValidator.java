// Stand-in for the host platform: reads an upgrade rules file (.slcu) and checks it against its schema.
package com.pelnelio.ss.framework.uc.core.internal.api.parse.schema.slcu;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The schema: a mapping whose key {@code upgrade} lists, per SDK version, the rules to reach it:
 * {@code - {version: <semver>, add: [component ids], remove: [component ids], replace: [{from: id, to: id}]}}.
 */
public final class SlcuValidator {
    private static final YAMLMapper YAML = new YAMLMapper();
    private static final Set<String> RULE_KEYS = Set.of("version", "add", "remove", "replace");

    private SlcuValidator() {
    }

    /** The read file, or the issues that make it break the schema; a file that cannot be read throws. */
    public static Result<JsonNode, List<ParseIssue>> parseAndValidate(Path slcu) throws IOException {
        String text = Files.readString(slcu);
        List<ParseIssue> issues = new ArrayList<>();
        JsonNode root;
        try {
            root = YAML.readTree(text);
        } catch (JsonProcessingException e) {
            issues.add(new ParseIssue(slcu, "Not valid YAML: " + e.getOriginalMessage(), e, null, 1));
            return Result.err(issues);
        }
        if (root == null || !root.isObject() || !root.path("upgrade").isArray()) {
            issues.add(new ParseIssue(slcu, "The file must be a mapping with an 'upgrade' list", null, "upgrade", 1));
            return Result.err(issues);
        }
        root.fieldNames().forEachRemaining(key -> {
            if (!"upgrade".equals(key)) {
                issues.add(new ParseIssue(slcu, "Unknown key '" + key + "'", null, key, 1));
            }
        });
        int index = 0;
        for (JsonNode rule : root.get("upgrade")) {
            String where = "upgrade[" + index++ + "]";
            if (!rule.isObject()) {
                issues.add(new ParseIssue(slcu, where + " is not a mapping", null, where, 1));
                continue;
            }
            rule.fieldNames().forEachRemaining(key -> {
                if (!RULE_KEYS.contains(key)) {
                    issues.add(new ParseIssue(slcu, where + ": unknown key '" + key + "'", null, key, 1));
                }
            });
            if (!SdkSemanticVersion.createIf(rule.path("version").isValueNode() ? rule.get("version").asText() : null).isOK()) {
                issues.add(new ParseIssue(slcu, where + ": 'version' must be a semantic version", null, "version", 1));
            }
            for (String key : List.of("add", "remove")) {
                JsonNode ids = rule.get(key);
                if (ids != null && (!ids.isArray() || !allTexts(ids))) {
                    issues.add(new ParseIssue(slcu, where + ": '" + key + "' must be a list of component ids", null, key, 1));
                }
            }
            JsonNode replace = rule.get("replace");
            if (replace != null) {
                boolean pairs = replace.isArray();
                for (JsonNode pair : replace) {
                    pairs &= pair.isObject() && pair.path("from").isTextual() && pair.path("to").isTextual() && pair.size() == 2;
                }
                if (!pairs) {
                    issues.add(new ParseIssue(slcu, where + ": 'replace' must be a list of {from: id, to: id}", null, "replace", 1));
                }
            }
        }
        return issues.isEmpty() ? Result.ok(root) : Result.err(issues);
    }

    private static boolean allTexts(JsonNode list) {
        for (JsonNode id : list) {
            if (!id.isTextual() || id.asText().isBlank()) {
                return false;
            }
        }
        return true;
    }
}
