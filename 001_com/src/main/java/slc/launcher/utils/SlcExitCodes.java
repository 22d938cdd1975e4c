package slc.launcher.utils;

/** The launcher's own exit codes. SLC's own codes are passed on as they are. */
public enum SlcExitCodes implements ISlcExitCode {

  /** Nothing went wrong */
  EXIT_OK(0),
  /** The Java runtime to run SLC with is missing, does not work or is too old */
  INVALID_JVM(3),
  /** The SLC process could not be started */
  SLC_LAUNCH_FAILED(4),
  /** No running daemon was found, and starting one was not allowed */
  MISSING_SLC_DAEMON(5);

  private final int code;

  SlcExitCodes(int code) {
    this.code = code;
  }

  @Override
  public int code() {
    return code;
  }

}
