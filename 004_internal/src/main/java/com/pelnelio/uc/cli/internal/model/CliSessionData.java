/*
 * Holds the fixed settings of one CLI session: its output and error streams, session uuid, colour
 * flag and console width. The two helpers pick coloured or plain text from the colour flag, so
 * callers need not test it themselves.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliUtility;

import java.io.PrintStream;

public final class CliSessionData
{
  private final PrintStream out;
  private final PrintStream err;
  private final String uuid;
  private final boolean colour;
  private final int consoleWidth;

  public CliSessionData(PrintStream out, PrintStream err, String uuid,
                        boolean colour, int consoleWidth)
  {
    this.out = out;
    this.err = err;
    this.colour = colour;
    this.consoleWidth = consoleWidth;
    this.uuid = uuid;
  }

  public PrintStream out()
  {
    return out;
  }

  public PrintStream err()
  {
    return err;
  }

  public String uuid()
  {
    return uuid;
  }

  public boolean isColour()
  {
    return colour;
  }

  public int consoleWidth()
  {
    return consoleWidth;
  }

  /**
   * The colour decision is delegated to CliUtility with this session's flag.
   */
  public String colourIfNeeded(String toColour, CliColour colour)
  {
    return CliUtility.colourIfNeeded(toColour, colour, isColour());
  }

  /**
   * For example, ("✔ done", "done") returns "✔ done" only when colour is on.
   */
  public String colourBasedFeedback(String ifColour, String ifNotColour)
  {
    if (isColour())
      return ifColour;

    return ifNotColour;
  }
}
