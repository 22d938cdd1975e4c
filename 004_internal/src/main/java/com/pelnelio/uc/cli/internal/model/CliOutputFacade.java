/*
 * Provides a base class that forwards every ICliOutput call to a wrapped instance, including the
 * default shutdownContexts. Subclasses can override single methods and inherit the rest. out and
 * err are not overridden here, so they come from the interface defaults and read the session's raw
 * streams.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;

import java.nio.file.Path;
import java.util.Collection;

public abstract class CliOutputFacade implements ICliOutput
{
  private final ICliOutput wrap;

  public CliOutputFacade(ICliOutput wrap)
  {
    this.wrap = wrap;
  }

  @Override
  public CliSessionData session()
  {
    return wrap.session();
  }

  @Override
  public IPersistedCliConfig config()
  {
    return wrap.config();
  }

  @Override
  public Path resolve(String path)
  {
    return wrap.resolve(path);
  }

  @Override
  public IUnifiedLogger unifiedLogger()
  {
    return wrap.unifiedLogger();
  }

  @Override
  public Path workingDirectory()
  {
    return wrap.workingDirectory();
  }

  @Override
  public ICliOutput changeWorkingDirectory(Path dir)
  {
    // This returns the wrapped object's new instance directly, so the result is not wrapped in
    // this facade.
    return wrap.changeWorkingDirectory(dir);
  }

  @Override
  public void registerContext(IUcContext context)
  {
    wrap.registerContext(context);
  }

  @Override
  public Collection<IUcContext> contexts()
  {
    return wrap.contexts();
  }

  /**
   * This is forwarded explicitly so that the wrapped object's own behaviour, and its contexts, are
   * used.
   */
  @Override
  public void shutdownContexts()
  {
    wrap.shutdownContexts();
  }
}
