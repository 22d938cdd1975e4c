// Stand-in for the host platform: the OSGi runtime's main, which starts the CLI bundle and runs one application.
package com.pelnelio.ss.platform.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.BundleActivator;

/**
 * Started by the native launcher stand-in (bin/slc-cli/slc-cli) with the application's arguments. Like Equinox, it
 * takes "-application &lt;class&gt;" out of them to choose the application (default: the product's
 * SLCDaemonApplication); the rest become the application's "application.args". It starts the CLI bundle's activator,
 * runs the application and exits with its result.
 */
public final class HostMain {

  /** The product's application */
  public static final String DEFAULT_APPLICATION = "com.pelnelio.uc.cli.internal.product.SLCDaemonApplication";

  /** The CLI bundle's activator */
  public static final String ACTIVATOR = "com.pelnelio.uc.cli.internal.product.Activator";

  /** The argument that names the application class */
  public static final String APPLICATION_ARG = "-application";

  /** Exit code of a failed start, as the Equinox launcher reports it */
  public static final int EXIT_START_FAILED = 13;

  private HostMain() {
  }

  public static void main(String[] args) {
    final List<String> appArgs = new ArrayList<>(Arrays.asList(args));
    String application = DEFAULT_APPLICATION;
    final int at = appArgs.indexOf(APPLICATION_ARG);
    if (at >= 0 && at + 1 < appArgs.size()) {
      application = appArgs.get(at + 1);
      appArgs.subList(at, at + 2).clear();
    }
    System.exit(run(application, appArgs.toArray(new String[0])));
  }

  /** @return the exit code: the application's Integer result (EXIT_OK is 0), else 0; 13 if it could not start */
  static int run(String applicationClass, String[] appArgs) {
    final BundleActivator activator;
    final IApplication application;
    try {
      activator = (BundleActivator) Class.forName(ACTIVATOR).getDeclaredConstructor().newInstance();
      application = (IApplication) Class.forName(applicationClass).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
      System.err.println("Host: cannot start " + applicationClass + ", its classes could not be loaded: " + e);
      return EXIT_START_FAILED;
    }

    try {
      final HostBundleContext bundleContext = new HostBundleContext();
      activator.start(bundleContext);
      final Object result = application.start(new HostApplicationContext(appArgs));
      activator.stop(bundleContext);
      return result instanceof Integer code ? code : 0;
    } catch (Exception e) {
      System.err.println("Host: the application " + applicationClass + " failed:");
      e.printStackTrace();
      return EXIT_START_FAILED;
    }
  }
}
