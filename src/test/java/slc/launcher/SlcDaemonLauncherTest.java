/*
 * Drives the launcher through ordered tests that share one installation folder and the daemons it
 * starts. The first call starts a CLI daemon, and later tests reuse it and compare output with and
 * without websockets. They also reject a daemon of another version, shut it down, let daemons end
 * when idle, use a running full host, and export logs. Running files are read from the CLI
 * daemon's folder under the real user home, which the installation script passes to the daemons it
 * starts. A failure in an early test can leave later ones without a daemon, and the after-all step
 * ends any daemon still listed.
 */
package slc.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.uc.cli.internal.daemon.shared.CliDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.MainStudioDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.SlcDefaultLogger;
import slc.launcher.utils.SlcExitCodes;

/**
 * The launcher against real daemons: an installation whose bin/slc-cli/slc-cli runs the host launcher stand-in with
 * this test's home folder, so the daemons it starts write their running files where this launcher looks, and with a
 * default charset other than UTF-8.
 */
@EnabledOnOs(OS.LINUX)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SlcDaemonLauncherTest {

  @TempDir
  static Path installation;

  /**
   * The parent of the folder or jar holding the launcher's classes, handed to the script as
   * SLC_BUILD_DIR.
   */
  static final Path BUILD = Path.of(SlcDaemonLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath())
      .getParent();

  String out;

  @BeforeAll
  static void hostLauncher() throws Exception {
    Path bin = Files.createDirectories(installation.resolve("bin/slc-cli"));
    // The extra -D options come after the passed arguments, so they land after the -vmargs that
    // the launcher puts last and become JVM options of the daemon.
    Path script = Files.writeString(bin.resolve("slc-cli"), "#!/bin/sh\nSLC_BUILD_DIR='" + BUILD + "' exec '"
        + Path.of("stubs/bin/slc-cli/slc-cli").toAbsolutePath() + "' \"$@\" -Duser.home='" + System.getProperty("user.home")
        + "' -Dfile.encoding=ISO-8859-1\n");
    script.toFile().setExecutable(true);
  }

  @AfterAll
  static void noDaemonLeft() throws Exception {
    // Only if a test failed half-way: end the daemons this test started.
    runningFiles().forEach(f -> SlcDaemonSharedFile.readRunningFile(f)
        .flatMap(d -> ProcessHandle.of(d.processId())).ifPresent(ProcessHandle::destroy));
  }

  /** Runs the launcher; its output and errors are kept in {@link #out}. */
  int slc(String... args) {
    // Errors go to the same buffer as output, so out keeps both in order; the finally restores the
    // console and fills out even when the run throws.
    PrintStream console = System.out;
    PrintStream errors = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    System.setErr(System.out);
    try {
      return new SlcCmdRunner().runCommand(args, new SlcCliContext(installation, installation, SlcDefaultLogger.instance()));
    } finally {
      System.setOut(console);
      System.setErr(errors);
      out = bytes.toString();
    }
  }

  static List<Path> runningFiles() throws Exception {
    // Created first so that listing works before any daemon has written a running file.
    Files.createDirectories(CliDaemon.INSTANCE.location());
    try (Stream<Path> files = Files.list(CliDaemon.INSTANCE.location())) {
      // Version files share the running-file prefix and end in version, so they are left out.
      return files.filter(f -> f.getFileName().toString().startsWith("slc_cli.running") && !f.toString().endsWith("version"))
          .toList();
    }
  }

  static SlcDaemonSharedFile daemon() throws Exception {
    // Takes the first running file; with none, get throws and the test fails.
    return SlcDaemonSharedFile.readRunningFile(runningFiles().get(0)).orElseThrow();
  }

  /**
   * Polls every 200 ms; returns true when the process has ended or never existed, and false when
   * it is still alive at the limit.
   */
  static boolean endsWithin(long pid, Duration limit) throws Exception {
    Optional<ProcessHandle> process = ProcessHandle.of(pid);
    long end = System.nanoTime() + limit.toNanos();
    while (process.isPresent() && process.get().isAlive() && System.nanoTime() < end) {
      Thread.sleep(200);
    }
    return process.isEmpty() || !process.get().isAlive();
  }

  @Test
  @Order(1)
  void writeVersionWritesThePluginVersionsTheLauncherCompares() throws Exception {
    Path versionFile = installation.resolve("bin/slc-cli/our_version.version");
    // This first daemon call leaves a daemon running, and that daemon's version file must match
    // what write-version wrote.
    assertEquals(0, slc("-daemon", "write-version", versionFile.toString()));
    assertTrue(Files.readString(versionFile).contains("com.pelnelio.uc.cli.internal=1.0.0"));
    assertEquals(Files.readString(versionFile), Files.readString(daemon().versionFile()));
  }

  @Test
  @Order(2)
  void theFirstCallStartedADaemonAndTheNextReuseIt() throws Exception {
    long pid = daemon().processId();
    // Two identical calls give identical output, leave one running file and keep the same process.
    assertEquals(0, slc("-daemon", "configuration", "-e"));
    String first = out;
    assertEquals(0, slc("-daemon", "configuration", "-e"));
    assertEquals(first, out);
    assertTrue(out.contains("Application-Level Config File"));
    assertEquals(1, runningFiles().size());
    assertEquals(pid, daemon().processId());

    // A path with a non-ASCII character checks that it reaches intact a daemon whose default
    // charset is ISO-8859-1.
    String sdk = installation.resolve("sdk\u00e4").toString();
    assertEquals(0, slc("-daemon", "configuration", "--cli-config", installation.resolve("cli.config").toString(), "--sdk", sdk));
    assertTrue(out.contains("sdk was set to " + sdk), out);
  }

  @Test
  @Order(3)
  void restAloneGivesTheSameOutputAndExitCode() {
    int code = slc("-daemon", "nosuchcommand");
    String streamed = out;
    assertNotEquals(0, code);
    // -ignoreWebsockets must not change the output or the exit code of a failing command.
    assertEquals(code, slc("-daemon", "-ignoreWebsockets", "nosuchcommand"));
    assertEquals(streamed, out);
  }

  @Test
  @Order(4)
  void aDaemonOfAnotherVersionIsNotReused() throws Exception {
    Path versionFile = daemon().versionFile();
    String version = Files.readString(versionFile);
    // Changing the daemon's recorded version makes it look like another version, and
    // -doNotLaunchDaemon turns the failed match into MISSING_SLC_DAEMON instead of a new start.
    // Restoring the file keeps the same daemon for later tests.
    Files.writeString(versionFile, version.replace("1.0.0", "9.0.0"));
    assertEquals(SlcExitCodes.MISSING_SLC_DAEMON.code(), slc("-daemon", "-doNotLaunchDaemon", "configuration", "-e"));
    Files.writeString(versionFile, version);
    assertEquals(0, slc("-daemon", "-doNotLaunchDaemon", "configuration", "-e"));
  }

  @Test
  @Order(5)
  void daemonShutdownEndsTheDaemonProcess() throws Exception {
    long pid = daemon().processId();
    // Both calls exit 0; the second only reports that the daemon may already be shut down.
    assertEquals(0, slc("daemon-shutdown"));
    assertTrue(out.contains("Shutdown accepted"));
    assertTrue(endsWithin(pid, Duration.ofSeconds(15)));
    assertEquals(0, slc("daemon-shutdown"));
    assertTrue(out.contains("Is it already shutdown?"));
  }

  @Test
  @Order(6)
  void daemonsEndWhenIdle() throws Exception {
    // -daemonTimeout 0 (minutes): ends at the first check (every 4 s) after its command, which outlasts a check and
    // runs once.
    Path runs = installation.resolve("runs.txt");
    // The script appends one line per run and sleeps 6 s, longer than one 4 s check.
    Path script = Files.writeString(installation.resolve("slow.py"),
        "import time\nopen(r'" + runs + "', 'a').write('run\\n')\ntime.sleep(6)\n");
    assertEquals(0, slc("-daemon", "-daemonTimeout", "0", "validation-unit-test", "-script", script.toString(), "-def", "A 1"));
    // There is no fallback to direct mode, and the runs file shows that the script ran exactly
    // once.
    assertFalse(out.contains("Falling back"), out);
    assertEquals(List.of("run"), Files.readAllLines(runs));
    long timedOut = daemon().processId();
    // Never asked anything: ends about 20 s after its start.
    Path otherHome = Files.createDirectories(installation.resolve("other-home"));
    // Started with its own home, so its running file is not among those this launcher reads.
    ProcessBuilder unused = new ProcessBuilder(Path.of("stubs/bin/slc-cli/slc-cli").toAbsolutePath().toString(), "-vm",
        "java", "--launcher.appendVmargs", "-vmargs", "-Dslc_daemon=true", "-Duser.home=" + otherHome);
    unused.environment().put("SLC_BUILD_DIR", BUILD.toString());
    Process unusedDaemon = unused.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
    try {
      // The timed-out daemon ends within 12 s; the unused one is still alive after 1 s and gone
      // within 40 s.
      assertTrue(endsWithin(timedOut, Duration.ofSeconds(12)));
      assertFalse(endsWithin(unusedDaemon.pid(), Duration.ofSeconds(1)));
      assertTrue(endsWithin(unusedDaemon.pid(), Duration.ofSeconds(40)));
    } finally {
      unusedDaemon.destroy();
    }
  }

  @Test
  @Order(7)
  void simplicityStudioUsesARunningFullHost() throws Exception {
    // Without a version file, any daemon is used (the full host also has the launcher product's bundle).
    Files.delete(installation.resolve("bin/slc-cli/our_version.version"));
    // A full host started directly; its running file is expected at main_studio.running in
    // MainStudioDaemon's folder.
    ProcessBuilder fullHost = new ProcessBuilder(Path.of("stubs/bin/slc-cli/slc-cli").toAbsolutePath().toString(), "-vm",
        "java", "-fullHost", "--launcher.appendVmargs", "-vmargs", "-Duser.home=" + System.getProperty("user.home"));
    fullHost.environment().put("SLC_BUILD_DIR", BUILD.toString());
    Process studio = fullHost.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
    try {
      Path runningFile = MainStudioDaemon.INSTANCE.location().resolve("main_studio.running");
      // (A file left by an earlier full host is replaced.)
      for (int i = 0; i < 150 && SlcDaemonSharedFile.readRunningFile(runningFile).filter(f -> f.processId() == studio.pid())
          .isEmpty(); i++) {
        Thread.sleep(200);
      }
      SlcDaemonSharedFile host = SlcDaemonSharedFile.readRunningFile(runningFile).orElseThrow();
      assertEquals(studio.pid(), host.processId());
      // -debug makes the launcher print the port it contacts; the absence of a daemon start shows
      // the full host was used.
      assertEquals(0, slc("-debug", "-daemon", "-simplicityStudio", "configuration", "-e"));
      assertTrue(out.contains("Contacting the daemon at port " + host.portNumber()));
      assertFalse(out.contains("Starting SLC Daemon"));
    } finally {
      studio.destroy();
    }
  }

  @Test
  @Order(8)
  void exportLogsCopiesTheLogWithTheStackTraceOfAnUnexpectedError() throws Exception {
    // The earlier commands left performance files; merging them into "/" fails unexpectedly.
    Path exported = installation.resolve("exported");
    // The exit code is not checked; only the exported logs matter.
    slc("-exportLogs", exported.toString(), "export-metadata", "performance", "-o", "/");

    StringBuilder logs = new StringBuilder();
    try (Stream<Path> files = Files.list(exported)) {
      for (Path log : files.toList()) {
        logs.append(Files.readString(log, StandardCharsets.ISO_8859_1)); // the CLI's default charset
      }
    }
    // The exported logs must hold a stack frame from the performance export command.
    assertTrue(logs.toString().contains("at com.pelnelio.uc.cli.internal.command.metaexport.UcCliMEPerformance"), logs.toString());
  }
}
