/*
 * Runs one launcher invocation: run opens a telemetry span and makes it current, installs ANSI
 * console handling, builds a context from the default working directory and execution home, then
 * hands the arguments to picocli through runCommand. runCommand points Log at the context's logger
 * before parsing, so later logging uses the same output streams.
 */
package slc.launcher;

import com.pelnelio.java.utils.log.Log;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import slc.launcher.cli.CliLauncherArgs;
import slc.launcher.connection.ConnectionUtils;
import slc.launcher.context.SlcCliContext;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.SlcDefaultLogger;

public class SlcCmdRunner {

  public SlcCmdRunner() {
    // The HTTP client is set up on a daemon thread, so this overlaps argument parsing and cannot
    // keep the JVM alive at exit.
    Thread loader = new Thread(ConnectionUtils::httpclient);
    loader.setDaemon(true);
    loader.start();
  }

  public int run(String[] args) {
    final Span launchItself = JavaLauncherTelemetryUtils.launcherCoreTracer()
        .spanBuilder("java-launcher-execution")
        .startSpan();
    try (final Scope scope = launchItself.makeCurrent()) {
      setupAnsi(true);

      SlcDefaultLogger logger = SlcDefaultLogger.instance();
      Path workingDir = ExecutionUtils.defaultWorkingDirectory();

      SlcCliContext context = new SlcCliContext(workingDir, ExecutionUtils.executionHome(logger), logger);

      int exitCode = runCommand(args, context);

      // Uninstall only runs when runCommand returns normally, but the span still ends in finally.
      setupAnsi(false);
      return exitCode;
    } finally {
      launchItself.end();
    }
  }

  public int runCommand(String[] args, SlcCliContext context) {
    return runCommand(args, context, new CliLauncherArgs(context));
  }

  public int runCommand(String[] args, SlcCliContext context, CliLauncherArgs runner) {
    Log.setLogger(context.logger().toLogger());

    CommandLine cmd = new CommandLine(runner);
    // Arguments picocli does not recognise are kept rather than rejected.
    cmd.setUnmatchedArgumentsAllowed(true);
    cmd.setOut(new PrintWriter(context.logger().out()));
    cmd.setErr(new PrintWriter(context.logger().err()));

    return cmd.execute(args);
  }

  // =====================[ HELPERS ]===============================================================================

  private static void setupAnsi(boolean install) {
    // Any Throwable is swallowed, so console setup never stops a command.
    try {
      if (install) {
        AnsiConsole.systemInstall();
      } else {
        AnsiConsole.systemUninstall();
      }
    } catch (Throwable t) {
      // no-op -- ANSI setup failures are ignored
    }
  }

}
