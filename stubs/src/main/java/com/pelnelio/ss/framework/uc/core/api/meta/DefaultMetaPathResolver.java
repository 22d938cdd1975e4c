// Stand-in for the host platform: resolves paths written in metadata against the folder of a file.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;

public final class DefaultMetaPathResolver {

    private final Path folder;

    private DefaultMetaPathResolver(Path folder) {
        this.folder = folder;
    }

    /** Relative paths resolve against the given folder, or the folder of the given file. */
    public static DefaultMetaPathResolver fromFile(Path fileOrFolder) {
        return new DefaultMetaPathResolver(fileOrFolder.toFile().isDirectory() ? fileOrFolder : fileOrFolder.getParent());
    }

    public Path resolve(String path) {
        return folder.resolve(path);
    }
}
