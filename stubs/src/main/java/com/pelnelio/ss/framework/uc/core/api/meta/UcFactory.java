// Stand-in for the host platform: makes parse engines, metadata sources and YAML readers and writers.
package com.pelnelio.ss.framework.uc.core.api.meta;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class UcFactory {

    private static final YAMLMapper YAML = YAMLMapper.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .build();

    private UcFactory() {
    }

    /** An engine that parses on the calling thread. */
    public static IMetaParseEngine parseEngine() {
        return new MetaParseEngine(null, 1);
    }

    public static IMetaParseEngine parseEngine(ExecutorService pool, int threads) {
        return new MetaParseEngine(pool, threads);
    }

    public static IMetaSource source(Path file) {
        return new FileMetaSource(file);
    }

    public static YamlReader yamlReader() {
        return new YamlReader();
    }

    public static YamlWriter yamlWriter() {
        return new YamlWriter();
    }

    public static final class YamlReader {

        private YamlReader() {
        }

        /** The top-level mapping of the YAML in, named name in messages; an empty file gives an empty mapping. */
        public Map<?, ?> readMap(InputStream in, String name) throws IOException {
            Object read = YAML.readValue(in, Object.class);
            if (read == null) {
                return new LinkedHashMap<>();
            }
            if (!(read instanceof Map<?, ?> map)) {
                throw new IOException(name + " does not hold a YAML mapping");
            }
            return map;
        }
    }

    public static final class YamlWriter {

        private YamlWriter() {
        }

        /** Writes the mapping as YAML for a file of the given kind (the kind does not change the YAML). */
        public void writeMap(Map<String, Object> map, PrintWriter out, IUcBackingStore kind) throws IOException {
            YAML.writeValue(out, map);
            out.flush();
        }
    }

    // Members the uc> console (003) calls.
    public static IMetaParseEngine parseEngine(int threads) {
        return parseEngine(null, threads);
    }
}
