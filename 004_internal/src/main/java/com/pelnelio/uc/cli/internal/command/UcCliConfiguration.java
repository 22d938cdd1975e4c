/*
 * Implements the configuration command, which reads and changes persisted CLI settings: the sdk
 * location, the external editor, parallel mode and a gcc toolchain path. call applies each option
 * that was given, prints what changed, and persists the config once if anything was set. It then
 * prints the whole configuration when asked, or when no option was supplied at all. The session is
 * built from the root command, and the warning subcommands reach it through session.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.project.api.toolchain.core.ToolchainUtils;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.ParseResult;
import picocli.CommandLine.Spec;

/**
 * View and modify configuration options.
 */
@Command(name = "configuration", description =
    "Examine and modify configuration options. "
        + "Configuration of the command line allow you to omit common parameters by providing sensical defaults for your setup",
    subcommands = {
        UcCliConfigWarning.class
    }
)
public class UcCliConfiguration implements Callable<Integer> {

  @Mixin
  private BaseOptions cliConfig;
  // An empty string clears the stored sdk; any other value is trimmed, resolved and normalised
  // before storing. A value of only spaces is not treated as clearing, because the empty check
  // runs before trimming.
  @Option(names = { "-s", "--sdk" }, paramLabel = "SDK_PATH", description =
      "Location of sdk definition file. "
          + "Supplying an empty string (--sdk=\"\") will clear this value. "
          + "May be set to a relative path.")
  private String sdkLocation;

  @Option(names = { "-edit", "--editor" }, paramLabel = "EDITOR_PATH", description =
      "Path to an editor to open component .slcc files with. "
          + "The editor will have to be able to accept a file path as an argument for this shortcut to work. "
          + "Both Atom and Notepad++ are known to be supported.")
  private String editorLocation;

  @Option(names = { "-e", "--examine" }, description =
      "Indicates that the current configuration file should be printed out, as well as the location it resides it for manual editing if desired/needed.")
  private boolean examine;

  // With arity 1 the flag takes an explicit true or false value, so a default false cannot be told
  // apart from a given false by the field alone.
  @Option(names = { "-p", "--parallel", "--no-cache-update" }, description =
      "Turns off cache updating when an sdk is parsed. "
          + "This is only intended for situations where multiple cli commands, such as generate, are using the same sdk without utilising the daemon functionality "
          + "(which renders this option unneeded)", arity = "1")
  private boolean parallel;

  @Option(names = { "-gcc", "--gcc-toolchain" }, paramLabel = "GCC_TOOLCHAIN_PATH", description =
      "Register a gcc toolchain location to be used by the exporter. "
          + "Input should be the path to the parent directory of the bin and lib folders.")
  private String gccToolchainPath;

  @Spec
  CommandSpec spec;

  @ParentCommand
  private CliRoot root;

  // Gives subcommands the same output session this command uses, built from its own base options.
  public ICliOutput session() {
    return root.feedback(cliConfig);
  }

  @Override
  public Integer call() {
    final ICliOutput feedback = root.feedback(cliConfig);
    IPersistedCliConfig config = feedback.config();

    // atLeastOne tracks whether any option acted, so a bare invocation falls back to printing the
    // config; persistOnExit tracks whether anything needs saving.
    boolean atLeastOne = false;
    boolean persistOnExit = false;
    int exitCode = IApplication.EXIT_OK;

    if (sdkLocation != null) {
      atLeastOne = true;
      persistOnExit = true;
      if ("".equals(sdkLocation)) {
        config.clear(CorePersistables.SDK);
        feedback.out().println("sdk cleared");
      } else {
        final String realSdkLoc = resolvePath(feedback, sdkLocation);
        config.set(CorePersistables.SDK, realSdkLoc);
        feedback.out().println("sdk was set to " + realSdkLoc);
      }
    }

    if (editorLocation != null) {
      atLeastOne = true;
      persistOnExit = true;
      config.set(CorePersistables.EXTERNAL_APP_EDITOR, editorLocation);
      feedback.out().println("external editor was set to " + editorLocation);
    }

    final ParseResult pr = spec.commandLine().getParseResult();
    // The parse result is checked instead of the field so that an explicit false is still stored
    // as a change.
    if (pr.hasMatchedOption("-p")) {
      atLeastOne = true;
      persistOnExit = true;
      config.set(CorePersistables.PARALLEL_MODE, String.valueOf(parallel));
      feedback.out().println("parallel mode was set " + (parallel ? "on" : "off"));
    }

    if (gccToolchainPath != null) {
      atLeastOne = true;
      persistOnExit = true;

      final String realToolchainPath = resolvePath(feedback, gccToolchainPath);
      // The toolchain path is handed to ToolchainUtils for registration rather than set on config,
      // but it still marks the config for persisting.
      ToolchainUtils.registerCliToolchain("gcc", realToolchainPath);
      feedback.out().println("GCC toolchain location was set to " + realToolchainPath);
    }

    // Persisting happens once, after all changes; a failure is logged, reported on the error
    // stream, and turns the exit code into 1.
    if (persistOnExit) {
      try {
        config.persist();
      } catch (IOException e) {
        feedback.unifiedLogger().userError("Could not persist configuration: " + e.getMessage(), e);
        feedback.err().println("An error occurred when attempting to save your changes: " + e.getMessage());
        exitCode = 1;
      }
    }

    //delay printing out the config to the very end due to the persistence
    if (examine) {
      atLeastOne = true;
      feedback.out().println(config.print());
    }

    // With no options at all, the command acts like --examine and prints the configuration.
    if (!atLeastOne) {
      feedback.out().println(config.print());
    }

    return exitCode;
  }

  // Example: " tools/sdk " is trimmed to tools/sdk, resolved by feedback against its base, and
  // normalised so that segments such as ./ or ../ are collapsed.
  private String resolvePath(ICliOutput feedback, String path) {
    return feedback.resolve(path.trim()).normalize().toString();
  }
}
