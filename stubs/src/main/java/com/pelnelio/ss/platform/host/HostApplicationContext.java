// Stand-in for the host platform: the application context Equinox gives an IApplication.
package com.pelnelio.ss.platform.host;

import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

/** Holds the application's command-line arguments under "application.args". There is no branding. */
final class HostApplicationContext implements IApplicationContext {

  private final Map<String, Object> arguments;

  HostApplicationContext(String[] applicationArgs) {
    this.arguments = Map.of(IApplicationContext.APPLICATION_ARGS, applicationArgs);
  }

  @Override
  public Map<String, Object> getArguments() {
    return arguments;
  }

  @Override
  public void applicationRunning() {
    // No splash screen to take down.
  }

  @Override
  public String getBrandingApplication() {
    return null;
  }

  @Override
  public String getBrandingName() {
    return null;
  }

  @Override
  public String getBrandingDescription() {
    return null;
  }

  @Override
  public String getBrandingId() {
    return null;
  }

  @Override
  public String getBrandingProperty(String key) {
    return null;
  }

  @Override
  public Bundle getBrandingBundle() {
    return null;
  }

  @Override
  public void setResult(Object result, IApplication application) {
    throw new UnsupportedOperationException("stand-in: asynchronous application results are not supported");
  }
}
