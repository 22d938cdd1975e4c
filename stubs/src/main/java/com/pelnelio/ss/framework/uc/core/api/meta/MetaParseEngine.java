// Stand-in for the host platform: the plain IMetaParseEngine, with its thread pool and the issues met.
package com.pelnelio.ss.framework.uc.core.api.meta;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

final class MetaParseEngine implements IMetaParseEngine {

    private final ExecutorService pool;
    private final int threads;
    private final List<ParseIssue> warnings = new CopyOnWriteArrayList<>();
    private final List<ParseIssue> errors = new CopyOnWriteArrayList<>();
    private ParseReportingLevel level = ParseReportingLevel.DEV;

    /** pool null: parse on the calling thread. */
    MetaParseEngine(ExecutorService pool, int threads) {
        this.pool = pool;
        this.threads = threads;
    }

    @Override
    public Stream<ParseIssue> warnings() {
        return warnings.stream();
    }

    @Override
    public Stream<ParseIssue> errors() {
        return errors.stream();
    }

    @Override
    public void setReportingLevel(ParseReportingLevel level) {
        this.level = level;
    }

    @Override
    public ParseReportingLevel reportingLevel() {
        return level;
    }

    @Override
    public void warning(ParseIssue issue) {
        warnings.add(issue);
    }

    @Override
    public void error(ParseIssue issue) {
        errors.add(issue);
    }
}
