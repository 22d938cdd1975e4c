package slc.launcher;

import com.pelnelio.uc.cli.internal.daemon.shared.CliDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonVersionInfo;
import com.pelnelio.uc.cli.internal.daemon.shared.ISlcDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.MainStudioDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

import slc.launcher.connection.SocketCommunicationThread;
import slc.launcher.context.SlcCliContext;
import slc.launcher.context.SlcTimer;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.SlcExitCodes;

public class SlcDaemonLauncher extends BaseSlcLauncher implements ISlcLauncher {

  /** Name of the file version data is stored in */
  private static final String VERSION_FILE = "our_version.version";

  /** Time in milliseconds between sleep cycles for the file polling -- 500ms == 0.5 second. */
  private static final int SLEEP_TIME = 500;

  /** Number of sleep cycles to loop through when polling for files. */
  private static final int ALLOWED_SLEEPS = 16;

  /**
   * Constructor
   *
   * @param context
   *          the CLI context used by this launcher
   */
  public SlcDaemonLauncher(SlcCliContext context) {
    super(context);
  }

  @Override
  public ISlcExitCode launch() {
    context.debugPrint("Using daemonized command line");

    final DaemonVersionInfo ourVersion = loadVersionData();
    final boolean ignoreVersions = slcArgs.devTest || (ourVersion == null);

    Optional<ISlcExitCode> exitCode = Optional.empty();
    SlcDaemonSharedFile daemonInfo = findRunningDaemon(ourVersion, ignoreVersions);

    if (null != daemonInfo) {
      exitCode = contactRunningDaemon(daemonInfo);
    }

    if (exitCode.isPresent()) {
      if( slcArgs.hasDaemonTimeout ) {
        context.print("A timeout amount cannot be specified whilst a daemon is already running. Use daemon-shutdown first.");
      }
      return exitCode.get();
    }

    // It is possible that a ".running" file existed, but it was bogus. Invalid contents, process may
    // no longer exist, etc.
    if( daemonInfo != null ) {
      try {
        daemonInfo.delete();
      } catch( IOException e ) {
        context.debugPrint("Failed to remove invalid shared file at " + daemonInfo.runningFile(), e);
      }
    }

    // Daemon shutdown was requested, but there's no daemon to shut off.
    if (slcArgs.shutdownDaemon) {
      context.print("Could not contact running Daemon. Is it already shutdown?");
      return SlcExitCodes.EXIT_OK;
    }

    if (slcArgs.doNotLaunchDaemon) {
      context.print("No running SLC Daemon found but requested not to launch a new daemon.");
      context.print("If you expected a connection, turn on -debug and make sure the shared files match the server version (or that both the server and the script are using no version)");
      return SlcExitCodes.MISSING_SLC_DAEMON;
    }

    context.debugPrint("Starting SLC Daemon.");

    SlcTimer timer = context.timer("Starting Daemon Process");
    final Path nextRunningFile;
    try {
      nextRunningFile = defaultDaemon().newFile();
    } catch( IOException e ) {
      context.printErr("Failed to load metadata file for Daemon launcher!", e);
      // Unresolvable problem: required information isn't available.
      return SlcExitCodes.MISSING_SLC_DAEMON;
    }

    final boolean spawned = launchSlcDaemon();
    timer.done();

    if( !spawned ) {
      context.print("SLC Daemon could not be started. Falling back to direct call.");
      return new SlcDirectLauncher(context).launch();
    }

    timer = context.timer("Loading Daemon Info");
    daemonInfo = findRunningFileContent(nextRunningFile);

    if( daemonInfo == null ) {
      context.print("CLI Daemon was started, but is either taking too long to start or the daemon startup failed. Falling back to direct call.");
      return new SlcDirectLauncher(context).launch();
    }
    timer.done();

    context.debugPrint("polled for and found " + nextRunningFile);
    context.debugPrint("Newly created Daemon ready at port " + daemonInfo.portNumber());

    exitCode = contactRunningDaemon(daemonInfo);

    if (exitCode.isEmpty()) {
      context.print(
          "Daemon started, .running file polled, but it wasn't actually ready when we tried to talk to it. Falling back to direct call." );
      return new SlcDirectLauncher(context).launch();
    }

    return exitCode.get();
  }

  /**
   * @param nextRunningFile
   *          location of the file to be found
   * @return the SlcDaemonSharedFile of the found file content, or null if it could not be loaded in time.
   */
  private SlcDaemonSharedFile findRunningFileContent(Path nextRunningFile) {
    int sleepsLeft = sleepCycles();
    Optional<SlcDaemonSharedFile> newProps = SlcDaemonSharedFile.readRunningFile(nextRunningFile);
    while ((sleepsLeft != 0) && newProps.isEmpty()) {
      sleepsLeft--;
      try {
        Thread.sleep(SLEEP_TIME); // This will sleep 8 seconds in total by default
      } catch (InterruptedException e) {
        // No need to restore interrupted state, we're exiting with a cancelled state.
        sleepsLeft = 0;
      }
      newProps = SlcDaemonSharedFile.readRunningFile(nextRunningFile);
    }

    return newProps.orElse(null);
  }

  /**
   * @return the number of sleep cycles that will occur when polling for file existence.
   */
  protected int sleepCycles() {
    return ALLOWED_SLEEPS;
  }

  /**
   * @return If true, a new process was spawned to start the SLC Daemon (and it wasn't immediately terminated).
   */
  private boolean launchSlcDaemon() {
    final List<String> daemonArgs = super.launchArgs();
    daemonArgs.add("-Dslc_daemon=true");
    daemonArgs.add("-Dslc_cli_dev_testing=" + slcArgs.devTest);

    if( slcArgs.hasDaemonTimeout ) {
      daemonArgs.add("-Dslc_cli_servlet_shutdown_minutes=" + slcArgs.daemonTimeout);
    }

    try {
      ExecutionUtils.launchSlcProcess(context, true, false, daemonArgs);
      context.debugPrint("SLC Daemon has so far appeared to start normally");
      return true;
    } catch (FileNotFoundException e) {
      context.printErr(daemonArgs.get(0) + " not found -- daemon process cannot start.");
    } catch (IOException e) {
      context.printErr("SLC process failed. See error log for more information.", e);
    }

    return false;
  }

  private SlcDaemonSharedFile findRunningDaemon(DaemonVersionInfo ourVersion, boolean ignoreVersions) {
    SlcTimer timer = context.timer("Finding Running Daemon");
    SlcDaemonSharedFile sharedFile = null;

    if (slcArgs.simplicityStudio && !slcArgs.shutdownDaemon) {
      sharedFile = findRunningDaemon(MainStudioDaemon.INSTANCE, ourVersion, ignoreVersions);
    }

    if( sharedFile == null ) {
      sharedFile = findRunningDaemon(defaultDaemon(), ourVersion, ignoreVersions);
    }

    timer.done();
    return sharedFile;
  }

  /**
   * @param daemon                  the daemon to be searched for
   * @param ourVersion              the daemon version to be compared with
   * @param ignoreVersions          if true, any found daemon will be used, regardless of the actual versions
   * @return the SlcDaemonSharedFile if one was found for the specified {@link ISlcDaemon}, null otherwise
   */
  protected SlcDaemonSharedFile findRunningDaemon(ISlcDaemon daemon, DaemonVersionInfo ourVersion, boolean ignoreVersions) {
    try {
      Optional<SlcDaemonSharedFile> sharedFile =
          SlcDaemonSharedFile.loadSharedFile(daemon, ourVersion, !slcArgs.devTest);

      if (sharedFile.isEmpty()) {
        return null;
      }

      return sharedFile.get();
    } catch (final IOException e) {
      if (slcArgs.debug) {
        context.printErr("Error detecting shared file", e);
      }
    }

    return null;
  }

  private Optional<ISlcExitCode> contactRunningDaemon(SlcDaemonSharedFile sharedFile) {
    SlcTimer timer = context.timer("Total Connection time");
    String uuid = UUID.randomUUID().toString();
    final Optional<ISlcExitCode> exitCode = createSocketConnection(sharedFile, uuid, createSlcPayload(uuid));
    timer.done();
    return exitCode;
  }

  protected Optional<ISlcExitCode> createSocketConnection(SlcDaemonSharedFile sharedFile,
                              String uuid, JSONObject payload)
  {
    SocketCommunicationThread socketThread = new SocketCommunicationThread(context, sharedFile, uuid, payload);
    if (!socketThread.run()) {
      return Optional.empty();
    }

    return Optional.of(socketThread.getResult());
  }

  private JSONObject createSlcPayload(String uuid) {
    JSONObject payload = new JSONObject();
    payload.put("action", "command");
    payload.put("working_dir", context.workingDirectory().toString());
    payload.put("output_properties", Map.of(
        "width", super.terminalWidth(),
        "colour", slcArgs.isColor
        ));
    payload.put("command_line", slcArgs.slcCmds);
    payload.put("context", uuid);

    JavaLauncherTelemetryUtils.injectContextInJson(payload);

    return payload;
  }

  /**
   * @return the default daemon to be used by this launcher
   */
  protected ISlcDaemon defaultDaemon() {
    return CliDaemon.INSTANCE;
  }

  /**
   * Loads the version file located next to the SLC binaries.
   *
   * @return A DaemonVersionInfo, or null if no version file is present or it could not be read
   */
  private DaemonVersionInfo loadVersionData() {
    final Path versionFile = getSlcBinLoc().resolve(VERSION_FILE);
    if (!Files.isRegularFile(versionFile)) {
      return null;
    }

    return DaemonVersionInfo.create(versionFile);
  }

}
