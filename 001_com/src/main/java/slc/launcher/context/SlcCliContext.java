package slc.launcher.context;

import java.nio.file.Path;

import slc.launcher.utils.SlcDefaultLogger;

/** What one launcher run works with: its directories, its arguments and its console. */
public class SlcCliContext {

  private final Path workingDirectory;
  private final Path executionHome;
  private final SlcDefaultLogger logger;
  private final SlcCliArgs args = new SlcCliArgs();

  /**
   * Constructor
   *
   * @param workingDirectory
   *          the directory SLC works in
   * @param executionHome
   *          the installation root, which holds bin/slc-cli
   * @param logger
   *          the launcher's console
   */
  public SlcCliContext(Path workingDirectory, Path executionHome, SlcDefaultLogger logger) {
    this.workingDirectory = workingDirectory;
    this.executionHome = executionHome;
    this.logger = logger;
  }

  public SlcCliArgs args() {
    return args;
  }

  public SlcDefaultLogger logger() {
    return logger;
  }

  public Path workingDirectory() {
    return workingDirectory;
  }

  /** @return the path resolved against the installation root */
  public Path resolveInstallationPath(String path) {
    return executionHome.resolve(path).normalize();
  }

  /** @return the path resolved against the working directory */
  public Path resolvePath(String path) {
    return workingDirectory.resolve(path).normalize();
  }

  public void print(String message) {
    logger.out().println(message);
  }

  public void printErr(String message) {
    logger.err().println(message);
  }

  /** Prints the message and the error; the stack trace only with -debug. */
  public void printErr(String message, Throwable error) {
    logger.err().println(message + " (" + error + ")");
    if (args.debug) {
      error.printStackTrace(logger.err());
    }
  }

  /** Prints the message (to the error stream, so as not to mix with SLC's output) with -debug only. */
  public void debugPrint(String message) {
    if (args.debug) {
      logger.err().println("[debug] " + message);
    }
  }

  /** Prints the message and the error's stack trace with -debug only. */
  public void debugPrint(String message, Throwable error) {
    if (args.debug) {
      logger.err().println("[debug] " + message);
      error.printStackTrace(logger.err());
    }
  }

  /** @return a timer for a step of the launcher, shown with -debug when done */
  public SlcTimer timer(String name) {
    return new SlcTimer(this, name);
  }

}
