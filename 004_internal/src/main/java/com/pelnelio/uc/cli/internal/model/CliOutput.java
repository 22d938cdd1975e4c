/*
 * Provides the console output and logging for one CLI session. The parent class wraps the
 * session's out and err streams so that ordinary prints are also sent to the log. The inner logger
 * prefixes each shared-log entry with the session uuid. User-facing messages go straight to the
 * console through a path that skips that logging, so they are not logged twice. Changing the
 * working directory builds a sibling instance that shares the session, config, underlying logger
 * and the same contexts collection.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.enums.Severity;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class CliOutput extends LoggingCliOutput
{
  private final CliSessionData session;
  private final IPersistedCliConfig config;
  private final Path workingDirectory;
  private final CliUnifiedLogger logger;
  private final Collection<IUcContext> contexts;

  public CliOutput(CliSessionData session,
                   IPersistedCliConfig config,
                   Path workingDirectory,
                   IUnifiedLogger logger)
  {
    // The default HashSet stores a context that is registered twice only once, as judged by its
    // equals method.
    this(session, config, workingDirectory, logger, new HashSet<>());
  }

  public static CliOutput systemDefaultWithWriters(CliSessionData session, final IUnifiedLogger logger)
  {
    return new CliOutput(session, PersistedCliConfig.INSTANCE, WorkingDirectory.workingDirectory(), logger);
  }

  public CliOutput(CliSessionData session,
                   IPersistedCliConfig config,
                   Path workingDirectory,
                   IUnifiedLogger logger,
                   Collection<IUcContext> contexts)
  {
    // Reading the streams from session comes before any null check, so a null session fails here
    // with a NullPointerException.
    super(session.out(), session.err());
    this.session = session;
    this.config = Objects.requireNonNull(config);
    this.workingDirectory = Objects.requireNonNull(workingDirectory);
    // The caller's logger is wrapped, so every shared-log entry carries the session uuid;
    // unifiedLogger() returns this wrapper, not the argument.
    this.logger = new CliUnifiedLogger(session.uuid(), logger);
    // The collection is kept by reference, so registerContext adds to the caller's collection and
    // to that of any instance made by changeWorkingDirectory.
    this.contexts = contexts;
  }

  public IUnifiedLogger unifiedLogger()
  {
    return logger;
  }

  @Override
  public IPersistedCliConfig config()
  {
    return config;
  }

  @Override
  public CliSessionData session()
  {
    return session;
  }

  @Override
  public Path resolve(String path)
  {
    return FileUtils.resolve(workingDirectory, path);
  }

  @Override
  public Path workingDirectory()
  {
    return workingDirectory;
  }

  @Override
  public void registerContext(IUcContext context)
  {
    contexts.add(context);
  }

  @Override
  public Collection<IUcContext> contexts()
  {
    return contexts;
  }

  @Override
  public CliOutput changeWorkingDirectory(Path directory)
  {
    // The inner logger, not this wrapper, is passed on so the new instance wraps it once rather
    // than stacking prefixes; contexts stays the same shared collection.
    return new CliOutput(session, config, directory, logger.wrap, contexts);
  }

  /**
   * This is a non-static inner class because the user* methods write to the enclosing instance's
   * logging streams.
   */
  private class CliUnifiedLogger implements IUnifiedLogger
  {
    private final String preamble;
    private final IUnifiedLogger wrap;

    public CliUnifiedLogger(String uuid, IUnifiedLogger wrap)
    {
      this.preamble = uuid + ": ";
      this.wrap = wrap;
    }

    public void userMessage(String message, Throwable throwable)
    {
      // printNoLog skips the stream's own logging hook, which would otherwise log the message a
      // second time before writeToSharedLog runs.
      loggingOutStream.printNoLog(message);
      writeToSharedLog(Severity.INFO, message, throwable);
    }

    @Override
    public void userWarning(String message, Throwable throwable)
    {
      loggingOutStream.printNoLog(message);
      writeToSharedLog(Severity.WARNING, message, throwable);
    }

    @Override
    public void userError(String message, Throwable throwable)
    {
      loggingErrStream.printNoLog(message);
      writeToSharedLog(Severity.ERROR, message, throwable);
    }

    @Override
    public void internalInfo(String message, Throwable throwable)
    {
      writeToSharedLog(Severity.INFO, message, throwable);
    }

    @Override
    public void internalWarning(String message, Throwable throwable)
    {
      writeToSharedLog(Severity.WARNING, message, throwable);
    }

    @Override
    public void internalError(String message, Throwable throwable)
    {
      writeToSharedLog(Severity.ERROR, message, throwable);
    }

    private void writeToSharedLog(Severity sev, String message, Throwable throwable)
    {
      // When both message and throwable are null, nothing at all is logged.
      if (message == null && throwable == null)
        return;

      // For example, a null message with a throwable whose message is "boom" and uuid "abc"
      // becomes "abc: boom"; if the throwable's message is also null, the logged text is just
      // "abc: ".
      if (message == null)
        message = throwable.getMessage();

      if (message == null)
        message = "";

      // A message that already starts with the uuid prefix is left as is, so it is never prefixed
      // twice.
      String qualifiedMsg = message.startsWith(preamble) ? message : preamble + message;
      // The stack trace is already folded into the text, so no throwable is handed to the wrapped
      // logger.
      wrap.log(sev, convertThrowableToString(qualifiedMsg, throwable), null);
    }

    private String convertThrowableToString(String qualifiedMsg, Throwable throwable)
    {
      if (throwable == null)
        return qualifiedMsg;

      // The try-with-resources closes the writer, which flushes the trace into bos before toString
      // reads it.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Indents every printed stack trace line
      try (PrintWriter pw = new PrintWriter(bos)
           {
             @Override
             public void print(String s)
             {
               super.print("  " + s);
             }
           })
      {
        throwable.printStackTrace(pw);
      }

      // The result looks like "abc: boom", a newline, then the trace lines, each starting with two
      // spaces.
      return qualifiedMsg + "\n" + bos.toString();
    }
  }
}
