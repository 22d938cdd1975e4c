// Stand-in for the host platform: parse issues as text.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ParseIssueUtils {

    private ParseIssueUtils() {
    }

    /** One " - issue" line per issue; "" when there is none. */
    public static String stringifyForCli(Stream<ParseIssue> issues) {
        return issues.map(issue -> " - " + issue).collect(Collectors.joining(System.lineSeparator()));
    }
}
