/*
 * Picocli fills this command object: it sets fields and calls setter methods for each launcher
 * option, and most values go into the context's shared SlcCliArgs. Parsing must finish before
 * call(), which completes SLC's argument list, chooses the direct or the daemon launcher from the
 * same context and returns its exit code. Log export, when asked for, runs after the launch
 * whatever its outcome.
 */
package slc.launcher.cli;

import com.pelnelio.uc.cli.internal.daemon.shared.CliDaemon;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;
import picocli.CommandLine.Unmatched;

import slc.launcher.ISlcLauncher;
import slc.launcher.SlcDaemonLauncher;
import slc.launcher.SlcDirectLauncher;
import slc.launcher.context.SlcCliArgs;
import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.VerifyJvm;

/**
 * The launcher's own options. They come first: everything from the first other argument on is passed to SLC unchanged,
 * in order. The SLC command then runs directly, or through a daemon with -daemon.
 */
@Command(name = "slc",
    description = "Runs an SLC command, directly or through a CLI daemon. Launcher options come first; "
        + "all other arguments are passed to SLC unchanged.")
public class CliLauncherArgs implements Callable<Integer> {

  /** The SLC command that stops the running daemon; it is both a launcher option and passed on to the daemon. */
  public static final String DAEMON_SHUTDOWN = "daemon-shutdown";

  private final SlcCliContext context;
  /**
   * Setters write into the context's own argument object, so the launchers built from that context
   * in call() read these values.
   */
  private final SlcCliArgs slcArgs;

  @Option(names = {"-daemon"},
      description = "Will attempt to connect to a running Studio if one already exists, or spin up the command line as a daemon and connect to it")
  private boolean daemonMode;

  @Option(names = {"-exportLogs"}, paramLabel = "output_location",
      description = "Export the error logs to the specified location")
  private String exportLogs;

  /**
   * Gets the first unrecognised argument and everything after it, in order: "slc -debug generate
   * -debug" sets debug and leaves [generate, -debug] for SLC.
   */
  @Unmatched
  private List<String> slcCmds = new ArrayList<>();

  /**
   * Constructor
   *
   * @param context
   *          the CLI context whose arguments are filled
   */
  public CliLauncherArgs(SlcCliContext context) {
    this.context = context;
    this.slcArgs = context.args();
  }

  /** Parsing stops at the first argument that is not a launcher option; it and all after it go to SLC as they are. */
  @Spec
  void parserSetup(CommandSpec spec) {
    // Without stopAtUnmatched, SLC's own options after the command would be taken as launcher
    // options or rejected; turning off @-file expansion passes arguments that start with @ to SLC
    // literally.
    spec.parser().stopAtUnmatched(true).expandAtFiles(false);
  }

  @Option(names = {DAEMON_SHUTDOWN}, description = "Will attempt to shutdown the running daemon process.")
  void shutdownDaemon(boolean shutDown) {
    slcArgs.shutdownDaemon = shutDown;
  }

  @Option(names = {"-doNotLaunchDaemon"},
      description = "If using '-daemon', will attempt to connect to an existing daemon, but will fail if none is present (in other words, "
          + "it won't attempt to start up a daemon if one is not available).")
  void setDoNotLaunchDaemon(boolean doNotLaunchDaemon) {
    slcArgs.doNotLaunchDaemon = doNotLaunchDaemon;
  }

  @Option(names = {"-daemonTimeout"}, paramLabel = "minutes",
      description = "Set the timeout for the launched daemon: the minutes it stays up without a request.")
  void daemonTimeout(int timeoutMinutes) {
    // The separate flag tells a given timeout, even 0, apart from no timeout; a value that is not
    // an integer fails parsing.
    slcArgs.hasDaemonTimeout = true;
    slcArgs.daemonTimeout = timeoutMinutes;
  }

  @Option(names = {"-ignoreWebsockets"},
      description = "If using '-daemon', will force communication to use REST requests only, not websockets. Command line results "
          + "then only appear at the end of execution.")
  void setIgnoreWebSockets(boolean ignoreWebSockets) {
    slcArgs.ignoreWebsockets = ignoreWebSockets;
  }

  @Option(names = {"-noColour"}, description = "Disables colour.")
  void setDisableColor(boolean disableColour) {
    // Inverted: giving the option sets isColor to false.
    slcArgs.isColor = !disableColour;
  }

  @Option(names = {"-javaLocation"}, paramLabel = "java_location",
      description = "Specify the exact Java runtime to run SLC from (the java executable or the Java home).")
  void setJavaLocation(String location) {
    slcArgs.slcJavaLocation = location;
  }

  @Option(names = {"-slcCliLocation"}, paramLabel = "location",
      description = "The SLC product folder holding the native launcher (default: bin/slc-cli in the installation).")
  void setSlcCliLocation(String location) {
    slcArgs.slcCliLocation = location;
  }

  @Option(names = {"-ignoreTerminalWidth"}, description = "Do not pass the terminal's width on to SLC.")
  void setIgnoreTerminalWidth(boolean ignoreTerminalWidth) {
    slcArgs.ignoreTerminalWidth = ignoreTerminalWidth;
  }

  @Option(names = {"-debug"}, description = "Show what the launcher does.")
  void setDebug(boolean debug) {
    slcArgs.debug = debug;
  }

  @Option(names = {"-devTest"}, hidden = true,
      description = "No version checking will be done clientside when attempting to connect to a daemon.")
  void setDevTest(boolean devTest) {
    slcArgs.devTest = devTest;
  }

  @Option(names = {"-simplicityStudio"}, hidden = true,
      description = "Will allow the daemon to connect to a full version of Simplicity Studio.")
  void setSimplicityStudio(boolean allowStudio) {
    slcArgs.simplicityStudio = allowStudio;
  }

  @Override
  public Integer call() {
    // daemon-shutdown is read by the launcher and must still reach the daemon's command line.
    if (slcArgs.shutdownDaemon) {
      // Put ahead of the user's commands, so "slc daemon-shutdown" sends [daemon-shutdown]
      // although picocli consumed it as an option.
      slcArgs.slcCmds.add(DAEMON_SHUTDOWN);
    }
    slcArgs.slcCmds.addAll(slcCmds);

    // A shutdown always uses the daemon launcher, even without -daemon, because only a running
    // daemon can act on it.
    final ISlcLauncher launcher =
        (daemonMode || slcArgs.shutdownDaemon) ? new SlcDaemonLauncher(context) : new SlcDirectLauncher(context);
    try {
      return launcher.launch().code();
    } catch (VerifyJvm.InvalidJvmException e) {
      // A JVM rejected during the launch ends with the exception's own exit code instead of
      // propagating.
      return e.exitCode().code();
    } finally {
      // Being in finally, the export also runs after a failed launch or an exception; an absolute
      // path stays as given, and a relative one is taken from the working directory.
      if (exportLogs != null) {
        exportLogs(context.workingDirectory().resolve(exportLogs));
      }
    }
  }

  /** Copies the SLC's log files (~/.uc/cli/logs), the command's own included, into the given folder. */
  private void exportLogs(Path destination) {
    Path logs = CliDaemon.INSTANCE.location().resolve("logs");
    // Lists only the top level of the logs folder; if that folder is missing, the IOException is
    // reported below.
    try (var files = Files.list(logs)) {
      Files.createDirectories(destination);
      // Lock files are skipped, and the listing is collected before any copy starts.
      for (Path log : files.filter(f -> !f.toString().endsWith(".lck")).toList()) {
        // Replacing lets a repeated export into the same folder overwrite the earlier copies.
        Files.copy(log, destination.resolve(log.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
      context.print("Exported the logs of " + logs + " to " + destination);
    } catch (IOException e) {
      // The first failure stops the export, and files already copied stay; the failure is printed,
      // not thrown, so the command's exit code is kept.
      context.printErr("Could not export the logs of " + logs + " to " + destination + ": " + e);
    }
  }

}
