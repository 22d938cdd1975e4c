// Stand-in for the host platform: a metadata parse run, which keeps the warnings and errors it met.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.util.stream.Stream;

public interface IMetaParseEngine {

    Stream<ParseIssue> warnings();

    Stream<ParseIssue> errors();

    default boolean hasWarnings() {
        return warnings().findAny().isPresent();
    }

    default boolean hasError() {
        return errors().findAny().isPresent();
    }

    /** How strictly metadata is checked: RELEASE reports what DEV lets pass. */
    void setReportingLevel(ParseReportingLevel level);

    ParseReportingLevel reportingLevel();

    /** Keeps an issue met while parsing. */
    void warning(ParseIssue issue);

    void error(ParseIssue issue);

    enum ParseReportingLevel {
        RELEASE, DEV
    }
}
