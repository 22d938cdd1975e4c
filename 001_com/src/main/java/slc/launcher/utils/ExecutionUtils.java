package slc.launcher.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import slc.launcher.context.SlcCliContext;

/** Where the launcher runs from, and starting the SLC process. */
public final class ExecutionUtils {

  /** System property naming the installation root, the folder that holds bin/slc-cli (the start script sets it). */
  public static final String SLC_HOME_PROPERTY = "slc.home";

  private ExecutionUtils() {
  }

  /** @return the directory the launcher was started in */
  public static Path defaultWorkingDirectory() {
    return Path.of(System.getProperty("user.dir")).toAbsolutePath();
  }

  /**
   * @param logger
   *          the launcher's logger
   * @return the installation root: the {@value #SLC_HOME_PROPERTY} system property, else the working directory
   */
  public static Path executionHome(SlcDefaultLogger logger) {
    final String home = System.getProperty(SLC_HOME_PROPERTY);
    if (home == null || home.isBlank()) {
      return defaultWorkingDirectory();
    }
    return Path.of(home).toAbsolutePath();
  }

  /**
   * Starts the SLC process.
   *
   * @param context
   *          the CLI context
   * @param background
   *          if true, the process runs on its own and its output is discarded; otherwise it shares the launcher's
   *          console
   * @param waitFor
   *          if true, waits for the process to end
   * @param launchArgs
   *          the executable followed by its arguments
   * @return the started (or, when waited for, ended) process
   * @throws FileNotFoundException
   *           if the executable does not exist
   * @throws IOException
   *           if the process could not be started, or the wait was interrupted
   */
  public static Process launchSlcProcess(SlcCliContext context, boolean background, boolean waitFor,
                                         List<String> launchArgs) throws IOException
  {
    if (!Files.isRegularFile(Path.of(launchArgs.get(0)))) {
      throw new FileNotFoundException(launchArgs.get(0));
    }
    context.debugPrint("Launch line: " + String.join(" ", launchArgs));

    final ProcessBuilder builder = new ProcessBuilder(launchArgs).directory(context.workingDirectory().toFile());
    if (background) {
      builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
    } else {
      builder.inheritIO();
    }

    final Process process = builder.start();
    if (waitFor) {
      try {
        process.waitFor();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while waiting for " + launchArgs.get(0), e);
      }
    }
    return process;
  }

}
