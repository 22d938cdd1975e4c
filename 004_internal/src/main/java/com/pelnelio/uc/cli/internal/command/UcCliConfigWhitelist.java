/*
 * Implements the whitelist subcommand, which adds, removes, lists or clears entries in a persisted
 * set of directory strings. call reads the stored set, or starts from an empty one, and applies
 * the chosen action. It checks the argument count for that action, then stores and persists the
 * set again. A wrong argument count prints an error and returns -1 before anything is saved.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "whitelist", description =
    "Allows the addition or removal of directories in an sdk to a [WARNING: This configuration is currently unused] whitelist. "
        + "The whitelist means that even with warnings disabled, warnings for those directories will still be displayed. "
        + "This is intended to allow sdk developers to turn off warnings except for whatever sdk parts they are actively working on. "
        + "The whitelist is ignored for full some commands however, such as full sdk validation.")
public class UcCliConfigWhitelist implements Callable<Integer> {

  @Parameters(index = "0", description = "Whitelist action. Valid actions are: ${COMPLETION-CANDIDATES}")
  WhitelistAction action;

  /**
   * Starts as an empty list, so the emptiness checks below work when no extra arguments are given.
   */
  @Parameters(index = "1..*", description = "Optional list of parameters for the action. Add and remove both take a list of entries to either add or remove.")
  List<String> actionParams = new ArrayList<>();

  @ParentCommand
  UcCliConfigWarning warningCommand;

  @Override
  public Integer call() throws Exception {
    final ICliOutput feedback = warningCommand.session();

    // When nothing is stored yet, a new empty HashSet is used, so the first add creates the
    // whitelist.
    final Set<String> whitelist = feedback.config().get(CorePersistables.CLI_WARNING_WHITELIST).orElseGet(HashSet::new);

    switch (action) {
      case add:
        // Add and remove each need at least one entry; with none, the usage line is printed to the
        // error stream and nothing is saved.
        if (actionParams.isEmpty()) {
          feedback.err().println("whitelist Usage: " + whitelistUsage());
          return -1;
        }
        for (String value : actionParams) {
          // Set.add returns false for a value already present, so duplicates are reported and not
          // stored twice; the same holds for remove on a missing value.
          if (whitelist.add(value)) {
            feedback.out().println("Added whitelist entry " + value);
          } else {
            feedback.out().println("Whitelist entry " + value + " already exists");
          }
        }
        break;
      case remove:
        if (actionParams.isEmpty()) {
          feedback.err().println("whitelist Usage: " + whitelistUsage());
          return -1;
        }
        for (String value : actionParams) {
          if (whitelist.remove(value)) {
            feedback.out().println("Removed whitelist entry " + value);
          } else {
            feedback.out().println("Whitelist entry " + value + " does not exist");
          }
        }
        break;
      case examine:
        // Examine and clear take no extra arguments; any given make the command fail with -1.
        if (!actionParams.isEmpty()) {
          feedback.err().println("Examine command takes no additional parameters.");
          return -1;
        }
        if (whitelist.isEmpty()) {
          feedback.out().println("No whitelisted entries");
        }
        // Entries print in the iteration order of the stored set; examine still reaches the save
        // below, writing the set back unchanged.
        for (String w : whitelist) {
          feedback.out().println(w);
        }
        break;
      case clear:
        if (!actionParams.isEmpty()) {
          feedback.err().println("Clear command takes no additional parameters.");
          return -1;
        }

        // The size is read before clearing, so the message reports how many entries were removed.
        final int size = whitelist.size();
        whitelist.clear();
        feedback.out().println("Cleared " + size + " entries");
        break;
      default:
        // Reached only if WhitelistAction gains a constant that this switch does not handle.
        throw new RuntimeException("Case statement not included: " + action);
    }

    feedback.config().set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
    feedback.config().persist();
    return IApplication.EXIT_OK;
  }

  private static String whitelistUsage() {
    return "add <path>, remove <path>, examine, clear";
  }

  public enum WhitelistAction {
    add,
    remove,
    examine,
    clear
  }

}
