/*
 * A command's paired standard and error output streams.
 */
package com.pelnelio.uc.cli.internal.daemon;

import java.io.PrintStream;

public interface IPrintWriterSession {
    PrintStream out();
    PrintStream err();
}
