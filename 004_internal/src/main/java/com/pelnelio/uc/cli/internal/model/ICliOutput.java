/*
 * Defines the output and environment a CLI command works with: streams, session data, config,
 * working directory, logger and the contexts opened during the command. The default out and err
 * read straight from the session; LoggingCliOutput replaces them with streams that also log.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.ss.framework.uc.api.project.IUcContextManager;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.internal.daemon.IPrintWriterSession;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Consumer;

public interface ICliOutput extends IPrintWriterSession
{
  @Override
  default PrintStream out()
  {
    return session().out();
  }

  @Override
  default PrintStream err()
  {
    return session().err();
  }

  /**
   * The returned consumer is bound to the stream that out() returns at call time.
   */
  default <T> Consumer<T> outPrintln()
  {
    return out()::println;
  }

  default <T> Consumer<T> errPrintln()
  {
    return err()::println;
  }

  CliSessionData session();

  IPersistedCliConfig config();

  Path resolve(String path);

  IUnifiedLogger unifiedLogger();

  Path workingDirectory();

  ICliOutput changeWorkingDirectory(Path dir);

  void registerContext(IUcContext context);

  Collection<IUcContext> contexts();

  /**
   * Each registered context is handed to the global context manager; the collection itself is not
   * cleared.
   */
  default void shutdownContexts()
  {
    contexts().forEach(IUcContextManager.instance()::shutdownContext);
  }
}
