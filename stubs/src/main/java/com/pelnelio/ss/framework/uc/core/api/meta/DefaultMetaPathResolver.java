// Stand-in for the host platform: resolves paths written in metadata against the folder of a file.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;

public final class DefaultMetaPathResolver {

    private final Path folder;

    private DefaultMetaPathResolver(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /** Relative paths resolve against the given folder, or the folder of the given file. */
    public static DefaultMetaPathResolver fromFile(Path fileOrFolder) {
        Path absolute = fileOrFolder.toAbsolutePath();
        return new DefaultMetaPathResolver(absolute.toFile().isDirectory() ? absolute : absolute.getParent());
    }

    public Path resolve(String path) {
        return folder.resolve(path).normalize();
    }

    /** The folder relative paths resolve against. */
    public Path root() {
        return folder;
    }
}
