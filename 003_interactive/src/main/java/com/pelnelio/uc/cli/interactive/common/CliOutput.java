/*
 * Bundles the writers that CLI commands print to with the persisted configuration, so one object
 * can be passed to every operation. The PrintStream constructor wraps each stream in an
 * auto-flushing PrintWriter, and standard() builds one over the process console streams.
 */
package com.pelnelio.uc.cli.interactive.common;

import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * Class describing output stuff: the output and error writers plus the persisted configuration.
 * 
 */
public class CliOutput {
    public final PrintWriter out;

    public final PrintWriter err;

    public final IPersistedCliConfig config;

    public CliOutput(PrintWriter out, PrintWriter err, IPersistedCliConfig config) {
        // A null argument throws NullPointerException here rather than at the first print.
        this.out = Objects.requireNonNull(out);
        this.err = Objects.requireNonNull(err);
        this.config = Objects.requireNonNull(config);
    }

    public CliOutput(PrintStream out, PrintStream err, IPersistedCliConfig config) {
        // Auto-flush makes each println reach the stream at once, so output and error lines show
        // up promptly.
        this.out = Objects.requireNonNull(new PrintWriter(out, true));
        this.err = Objects.requireNonNull(new PrintWriter(err, true));
        this.config = Objects.requireNonNull(config);
    }

    public static CliOutput standard(IPersistedCliConfig config) {
        return new CliOutput(System.out, System.err, config);
    }
}
