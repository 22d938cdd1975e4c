// Stand-in for the host platform: the hardware (board, device) that the components (.slcc) of a folder declare.
package com.pelnelio.ss.platform.api.content.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class SlccHardware {
    private SlccHardware() {
    }

    /** The metadata mapping of each .slcc in the folder (below it too when deep), with the folder of its file; unreadable files are left out. */
    public static List<Map.Entry<File, Map<?, ?>>> metadata(File directory, boolean deep) {
        ObjectMapper yaml = new ObjectMapper(new YAMLFactory());
        List<Map.Entry<File, Map<?, ?>>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(directory.toPath(), deep ? Integer.MAX_VALUE : 1)) {
            for (Path slcc : files.filter(f -> f.getFileName().toString().endsWith(".slcc")).sorted().toList()) {
                try {
                    if (yaml.readValue(slcc.toFile(), Map.class).get("metadata") instanceof Map<?, ?> metadata) {
                        found.add(Map.entry(slcc.getParent().toFile(), metadata));
                    }
                } catch (IOException e) {
                    // not a readable component
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The text at metadata.part.key; null when there is none. */
    public static String text(Map<?, ?> metadata, String part, String key) {
        return metadata.get(part) instanceof Map<?, ?> map && map.get(key) != null ? String.valueOf(map.get(key)) : null;
    }
}
