package slc.launcher.utils;

import com.pelnelio.java.utils.log.ILogger;

import java.io.PrintStream;

/** The launcher's console: its own messages go to standard out and standard error. */
public final class SlcDefaultLogger {

  private static final SlcDefaultLogger INSTANCE = new SlcDefaultLogger();

  private SlcDefaultLogger() {
  }

  /** @return the launcher's logger */
  public static SlcDefaultLogger instance() {
    return INSTANCE;
  }

  /** @return the stream for the launcher's messages (read on each call, as the console setup may replace it) */
  public PrintStream out() {
    return System.out;
  }

  /** @return the stream for the launcher's errors (read on each call, as the console setup may replace it) */
  public PrintStream err() {
    return System.err;
  }

  /** @return a logger for {@link com.pelnelio.java.utils.log.Log} that writes to the error stream */
  public ILogger toLogger() {
    return (severity, message, throwable) -> {
      err().println(severity + ": " + message);
      if (throwable != null) {
        throwable.printStackTrace(err());
      }
    };
  }

}
