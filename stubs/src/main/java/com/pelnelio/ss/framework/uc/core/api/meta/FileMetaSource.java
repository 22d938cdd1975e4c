// Stand-in for the host platform: the plain IMetaSource, a file path (null for none).
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;

record FileMetaSource(Path path) implements IMetaSource {

    @Override
    public String reportedLocation() {
        return path == null ? "<no source>" : path.toString();
    }
}
