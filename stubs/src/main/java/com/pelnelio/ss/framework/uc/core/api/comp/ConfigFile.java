// Stand-in for the host platform: a config file of a component (its template and where it is generated).
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public record ConfigFile(Path parent, String configFileName, String directory) {

    public Path sourceFile() {
        return parent.resolve(configFileName);
    }

    public static Builder builder(ConfigFile from) {
        return new Builder(from);
    }

    public static final class Builder {

        private Path parent;
        private String fileName;
        private final String directory;

        private Builder(ConfigFile from) {
            this.parent = from.parent;
            this.fileName = from.configFileName;
            this.directory = from.directory;
        }

        public Builder setParent(Path parent) {
            this.parent = parent;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ConfigFile build() {
            return new ConfigFile(parent, fileName, directory);
        }
    }

    // Members the uc> console (003) calls.
    /** The SDK files of the config file: its template. */
    public Collection<Path> sdkConfigFiles() {
        return List.of(sourceFile());
    }
}
