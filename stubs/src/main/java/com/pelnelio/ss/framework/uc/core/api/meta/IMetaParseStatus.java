// Stand-in for the host platform: the outcome of parsing one metadata file (its location, errors and warnings).
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public interface IMetaParseStatus {

    /** A new stream on each call. */
    Stream<ParseIssue> errors();

    /** A new stream on each call. */
    Stream<ParseIssue> warnings();

    default boolean hasError() {
        return errors().findAny().isPresent();
    }

    default boolean hasWarnings() {
        return warnings().findAny().isPresent();
    }

    /** The file that was parsed. */
    Optional<Path> parseLocation();
}
