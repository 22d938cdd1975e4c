// Stand-in for the host platform: makes parse engines, metadata sources and YAML readers and writers.
package com.pelnelio.ss.framework.uc.core.api.meta;

import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class UcFactory {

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

        /** The top-level mapping of the YAML in, named name in messages. */
        public Map<?, ?> readMap(InputStream in, String name) throws IOException {
            throw new UnsupportedOperationException("stand-in: not yet");
        }
    }

    public static final class YamlWriter {

        private YamlWriter() {
        }

        /** Writes the mapping as YAML for a file of the given kind. */
        public void writeMap(Map<String, Object> map, PrintWriter out, IUcBackingStore kind) throws IOException {
            throw new UnsupportedOperationException("stand-in: not yet");
        }
    }
}
