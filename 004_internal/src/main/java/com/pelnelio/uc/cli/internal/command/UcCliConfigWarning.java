/*
 * Groups the warning toggle and whitelist subcommands and gives them access to the configuration
 * session through its parent command.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

@Command(name = "warning",
    description = "Subcommand container for warnings, including toggling them and whitelisting",
    subcommands = {
        UcCliConfigToggle.class,
        UcCliConfigWhitelist.class
    }
)
public class UcCliConfigWarning implements Callable<Integer> {

  @Spec
  CommandSpec spec;

  @ParentCommand
  UcCliConfiguration root;

  // Child commands reach the shared output and persisted config through this chain of parent
  // commands.
  public ICliOutput session() {
    return root.session();
  }

  @Override
  public Integer call() throws Exception {
    // Running warning without a subcommand only prints its usage and returns 1.
    spec.commandLine().usage(spec.commandLine().getOut());
    return 1;
  }

}
