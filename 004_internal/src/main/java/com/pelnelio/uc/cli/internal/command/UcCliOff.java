/*
 * Handles the hidden daemon-shutdown command by asking LaunchDaemon to shut down all daemons. An
 * accepted request returns EXIT_OK. Refusal is reported on stderr as a main instance that cannot
 * be shut down by REST, with code -1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.daemon.LaunchDaemon;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

@CommandLine.Command(name = "daemon-shutdown", hidden = true, description = "Shut down daemon process.")
public class UcCliOff implements Callable<Integer> {

  @CommandLine.Mixin
  private BaseOptions cliConfig;

  @CommandLine.ParentCommand
  private CliRoot root;

  @Override
  public Integer call() {
    ICliOutput feedback = root.feedback(cliConfig);
    feedback.out().println("Daemon attempting to shut down...");
    boolean result = LaunchDaemon.cliShutDownAll();
    if (result) {
      feedback.out().println("Shutdown accepted. Server will begin shutting down.");
      return IApplication.EXIT_OK;
    } else {
      feedback.err().println("This is a main studio instance and cannot be shutdown from a REST command.");
      return -1;
    }
  }
}
