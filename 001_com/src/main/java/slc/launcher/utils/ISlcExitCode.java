package slc.launcher.utils;

/** The exit code the launcher ends with. */
public interface ISlcExitCode {

  /** @return the process exit code */
  int code();

  /**
   * @param code
   *          an exit code reported by SLC (a child process or the daemon)
   * @return that exit code
   */
  static ISlcExitCode of(int code) {
    return () -> code;
  }

}
