package slc.launcher.context;

import java.util.ArrayList;
import java.util.List;

/** The launcher's options, filled by {@link slc.launcher.cli.CliLauncherArgs}, and the arguments passed on to SLC. */
public class SlcCliArgs {

  /** The arguments passed on to SLC unchanged, in order */
  public final List<String> slcCmds = new ArrayList<>();

  /** Show launcher debug output (-debug) */
  public boolean debug;

  /** Do not ask the terminal for its width (-ignoreTerminalWidth) */
  public boolean ignoreTerminalWidth;

  /** Location of the SLC product folder, relative to the installation root (-slcCliLocation); default bin/slc-cli */
  public String slcCliLocation;

  /** The Java executable or home to run SLC with (-javaLocation) */
  public String slcJavaLocation;

  /** Colour output; cleared by -noColour */
  public boolean isColor = true;

  /** Stop the running daemon (daemon-shutdown) */
  public boolean shutdownDaemon;

  /** Only connect to a running daemon, never start one (-doNotLaunchDaemon) */
  public boolean doNotLaunchDaemon;

  /** Whether -daemonTimeout was given */
  public boolean hasDaemonTimeout;

  /** Idle minutes before a started daemon ends (-daemonTimeout) */
  public int daemonTimeout;

  /** Talk to the daemon over REST only (-ignoreWebsockets) */
  public boolean ignoreWebsockets;

  /** No version check against a running daemon (-devTest) */
  public boolean devTest;

  /** Try a running Simplicity Studio first (-simplicityStudio) */
  public boolean simplicityStudio;

}
