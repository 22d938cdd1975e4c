/*
 * Implements the warning toggle subcommand, which stores the chosen global sdk parse warning state
 * in the persisted CLI configuration, saves it, and prints the new state.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.PersistWarningEnum;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "toggle", description = "Allows the toggling of global warning levels for sdk parsing.")
public class UcCliConfigToggle implements Callable<Integer> {

  /**
   * Picocli converts the first positional argument to one of the PersistWarningEnum constants and
   * rejects any other value.
   */
  @Parameters(index = "0", description = "Global sdk warning alert state. May be one of: ${COMPLETION-CANDIDATES}")
  PersistWarningEnum toggleOption;

  @ParentCommand
  UcCliConfigWarning warningCommand;

  @Override
  public Integer call() throws Exception {
    final ICliOutput feedback = warningCommand.session();

    // The value is set and then persisted, so it outlasts this run; persist may throw, which call
    // declares.
    feedback.config().set(CorePersistables.CLI_WARNING, toggleOption);
    feedback.config().persist();

    feedback.out().println("sdk parse warnings set to " + toggleOption);
    return IApplication.EXIT_OK;
  }

}
