/*
 * Wraps a freshly created temporary directory as an AutoCloseable, so try-with-resources removes
 * it. Closing empties the tree first, then deletes the folder itself.
 */
package com.pelnelio.java.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A temporary file or folder that is deleted, with its content, on close. */
public final class TemporaryFile implements AutoCloseable {

    private final Path path;

    private TemporaryFile(Path path) {
        this.path = path;
    }

    public static TemporaryFile directory(String prefix) throws IOException {
        return new TemporaryFile(Files.createTempDirectory(prefix));
    }

    public Path path() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // The folder must be emptied first, because deleting a directory that still has content
        // fails; deleteIfExists then tolerates a folder already gone.
        FileUtils.deleteDirectoryContents(path.toFile());
        Files.deleteIfExists(path);
    }
}
