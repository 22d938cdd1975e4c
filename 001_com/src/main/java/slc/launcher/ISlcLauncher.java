package slc.launcher;

import slc.launcher.utils.ISlcExitCode;

/** One way of running the SLC command line: directly or through a daemon. */
public interface ISlcLauncher {

  /**
   * Runs the SLC command held by the launcher's context.
   *
   * @return the exit code of the command, or the launcher's own code when it could not be run
   */
  ISlcExitCode launch();

}
