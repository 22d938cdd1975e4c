/*
 * Gives each CLI output its out and err as print streams that write to the wrapped console stream
 * and also pass each printed value to the unified logger. Out is logged as info and err as
 * warning. Each print call is logged as its own entry, so print(42) logs "42" alone.
 */
package com.pelnelio.uc.cli.internal.model;

import java.io.PrintStream;
import java.util.function.Consumer;

public abstract class LoggingCliOutput implements ICliOutput
{
  protected final UnifiedLoggerOutputStream loggingOutStream;
  protected final UnifiedLoggerOutputStream loggingErrStream;

  public LoggingCliOutput(PrintStream out, PrintStream err)
  {
    loggingOutStream = new UnifiedLoggerOutputStream(out, false);
    loggingErrStream = new UnifiedLoggerOutputStream(err, true);
  }

  @Override
  public final PrintStream out()
  {
    return loggingOutStream;
  }

  @Override
  public final PrintStream err()
  {
    return loggingErrStream;
  }

  /**
   * This is an inner class so that the logging hooks can reach the enclosing instance's
   * unifiedLogger().
   */
  protected final class UnifiedLoggerOutputStream extends PrintStream
  {
    private final Consumer<String> logIt;

    UnifiedLoggerOutputStream(PrintStream toWrap, boolean isWarning)
    {
      // Autoflush is on, and all output goes on to the stream being wrapped.
      super(toWrap, true);
      // The lambdas call unifiedLogger() only when they run, because a subclass's logger field is
      // not yet set while this constructor runs.
      if (isWarning)
        logIt = s -> unifiedLogger().internalWarning(s, null);
      else
        logIt = s -> unifiedLogger().internalInfo(s, null);
    }

    @Override
    public void print(boolean b)
    {
      // Logging happens before the value is written to the console.
      logIt.accept(String.valueOf(b));
      super.print(b);
    }

    @Override
    public void print(char c)
    {
      logIt.accept(String.valueOf(c));
      super.print(c);
    }

    @Override
    public void print(int i)
    {
      logIt.accept(String.valueOf(i));
      super.print(i);
    }

    @Override
    public void print(long l)
    {
      logIt.accept(String.valueOf(l));
      super.print(l);
    }

    @Override
    public void print(float f)
    {
      logIt.accept(String.valueOf(f));
      super.print(f);
    }

    @Override
    public void print(double d)
    {
      logIt.accept(String.valueOf(d));
      super.print(d);
    }

    @Override
    public void print(char[] s)
    {
      logIt.accept(String.valueOf(s));
      super.print(s);
    }

    @Override
    public void print(String s)
    {
      logIt.accept(s);
      super.print(s);
    }

    @Override
    public void print(Object o)
    {
      logIt.accept(String.valueOf(o));
      super.print(o);
    }

    /**
     * This writes through the superclass only, so nothing is logged; the lock keeps the text and
     * its newline together when other threads write to this stream.
     */
    public void printNoLog(String s)
    {
      synchronized (this)
      {
        super.print(s);
        super.println();
      }
    }
  }
}
