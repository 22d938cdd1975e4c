package com.pelnelio.uc.cli.internal.daemon;

import java.io.PrintStream;

/**
 * The two streams of one command session, as made by {@link ICliSessionManager#makeSessionFor(String)}.
 */
public record PrintWriterSession(PrintStream out, PrintStream err) implements IPrintWriterSession {
}
