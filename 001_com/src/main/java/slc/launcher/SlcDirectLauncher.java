package slc.launcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import slc.launcher.context.SlcCliContext;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.SlcExitCodes;

/**
 * Runs the SLC command in a fresh process started through the host's native launcher, with the console inherited, and
 * returns that process's exit code.
 */
public class SlcDirectLauncher extends BaseSlcLauncher implements ISlcLauncher {

  /** Console width given to SLC when the terminal's width is not known. */
  private static final int DEFAULT_CONSOLE_WIDTH = 80;

  /**
   * Constructor
   *
   * @param context
   *          the CLI context used by this launcher
   */
  public SlcDirectLauncher(SlcCliContext context) {
    super(context);
  }

  @Override
  public ISlcExitCode launch() {
    context.debugPrint("Using direct command line");

    final List<String> directArgs = super.launchArgs();
    final int width = super.terminalWidth();
    directArgs.add("-Dslc_consolewidth=" + (width > 0 ? width : DEFAULT_CONSOLE_WIDTH));
    directArgs.add("-Dslc_consolecolour=" + slcArgs.isColor);
    JavaLauncherTelemetryUtils.injectContextInVmArgs(directArgs);

    try {
      final Process slcProcess = ExecutionUtils.launchSlcProcess(context, false, true, directArgs);
      return ISlcExitCode.of(slcProcess.exitValue());
    } catch (FileNotFoundException e) {
      context.printErr(directArgs.get(0) + " not found -- SLC cannot start.");
    } catch (IOException e) {
      context.printErr("SLC process failed.", e);
    }

    return SlcExitCodes.SLC_LAUNCH_FAILED;
  }

}
