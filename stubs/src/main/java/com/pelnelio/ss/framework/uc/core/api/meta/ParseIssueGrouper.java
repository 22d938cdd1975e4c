// Stand-in for the host platform: parse issues grouped by the file they are about.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ParseIssueGrouper {

    private final Map<Path, List<ParseIssue>> byFile = new LinkedHashMap<>();
    private final List<ParseIssue> withoutFile = new ArrayList<>();

    private ParseIssueGrouper() {
    }

    public static ParseIssueGrouper fromIssues(Stream<ParseIssue> issues) {
        ParseIssueGrouper grouper = new ParseIssueGrouper();
        issues.forEach(issue -> issue.reportedLocation().ifPresentOrElse(
                file -> grouper.byFile.computeIfAbsent(file, f -> new ArrayList<>()).add(issue),
                () -> grouper.withoutFile.add(issue)));
        return grouper;
    }

    public boolean noIssues() {
        return size() == 0;
    }

    public int size() {
        return withoutFile.size() + byFile.values().stream().mapToInt(List::size).sum();
    }

    /** The files that have issues. */
    public Stream<Path> fileIssues() {
        return byFile.keySet().stream();
    }

    public Collection<ParseIssue> fileIssueFor(Path file) {
        return byFile.getOrDefault(file, List.of());
    }

    /** Each file on a line, then its issues indented; issues about no file come first. */
    public String toPrettyString() {
        StringBuilder text = new StringBuilder();
        withoutFile.forEach(issue -> text.append(" - ").append(issue.message()).append(System.lineSeparator()));
        byFile.forEach((file, issues) -> {
            text.append(file).append(':').append(System.lineSeparator());
            issues.forEach(issue -> text.append("   - ").append(issue.message()).append(System.lineSeparator()));
        });
        return text.toString();
    }
}
