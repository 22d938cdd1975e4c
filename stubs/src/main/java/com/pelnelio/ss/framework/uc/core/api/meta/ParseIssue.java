// Stand-in for the host platform: a problem met reading metadata; severity 1 and up blocks a project load.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;
import java.util.Optional;

public final class ParseIssue {

    private final Path file;
    private final String message;
    private final Throwable cause;
    private final String key;
    private final int severity;

    /** file, cause and key (the metadata key the issue is about) may be null. */
    public ParseIssue(Path file, String message, Throwable cause, String key, int severity) {
        this.file = file;
        this.message = message;
        this.cause = cause;
        this.key = key;
        this.severity = severity;
    }

    public String message() {
        return message;
    }

    public Optional<Throwable> cause() {
        return Optional.ofNullable(cause);
    }

    public Optional<Path> reportedLocation() {
        return Optional.ofNullable(file);
    }

    public int severity() {
        return severity;
    }

    @Override
    public String toString() {
        return (file == null ? "" : file + (key == null ? "" : " [" + key + "]") + ": ") + message;
    }
}
