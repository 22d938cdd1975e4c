// Stand-in for the host platform: the OSGi runtime's main, which starts the CLI bundle and runs one application.
package com.pelnelio.ss.platform.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelnelio.ss.platform.jetty.server.IServerStartup;
import com.pelnelio.ss.platform.jetty.server.WebappManager;

import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.BundleActivator;

/**
 * Started by the native launcher stand-in (bin/slc-cli/slc-cli) with the application's arguments. Like Equinox, it
 * takes "-application &lt;class&gt;" out of them to choose the application (default: the product's
 * SLCDaemonApplication); the rest become the application's "application.args". It starts the CLI bundle's activator,
 * runs the application and exits with its result.
 * <p>
 * With "-fullHost" it runs as the full host (Simplicity Studio) instead: the launcher product's bundle is installed,
 * it starts the CLI bundle's activator and the web server, calls the web server's startup hooks and stays up until
 * its process is ended; it runs no application.
 */
public final class HostMain {

  /** The product's application */
  public static final String DEFAULT_APPLICATION = "com.pelnelio.uc.cli.internal.product.SLCDaemonApplication";

  /** The CLI bundle's activator */
  public static final String ACTIVATOR = "com.pelnelio.uc.cli.internal.product.Activator";

  /** The argument that names the application class */
  public static final String APPLICATION_ARG = "-application";

  /** The argument that makes it run as the full host */
  public static final String FULL_HOST_ARG = "-fullHost";

  /** The startup hooks (IServerStartup) the host calls once its web server has started */
  public static final List<String> SERVER_STARTUP_HOOKS =
      List.of("com.pelnelio.uc.cli.internal.daemon.SharedFileWebappStartup");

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
    if (appArgs.remove(FULL_HOST_ARG)) {
      System.exit(runFullHost());
    }
    System.exit(run(application, appArgs.toArray(new String[0])));
  }

  /** @return 13 if the full host could not start; otherwise it never returns */
  static int runFullHost() {
    try {
      final BundleActivator activator = (BundleActivator) Class.forName(ACTIVATOR).getDeclaredConstructor().newInstance();
      activator.start(new HostBundleContext(true));
      System.out.println("Host: full host serving at " + WebappManager.getRESTfulUri());
      for (String hook : SERVER_STARTUP_HOOKS) {
        ((IServerStartup) Class.forName(hook).getDeclaredConstructor().newInstance()).serverStarted();
      }
      Thread.currentThread().join();
    } catch (Exception | LinkageError e) {
      System.err.println("Host: the full host failed:");
      e.printStackTrace();
    }
    return EXIT_START_FAILED;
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
      final HostBundleContext bundleContext = new HostBundleContext(false);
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
