package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.framework.uc.core.api.log.UcLogging;
import com.pelnelio.ss.framework.uc.core.api.project.gen.GenerationFilenameConstants;
import com.pelnelio.ss.framework.uc.core.api.slt.ISltConfigUnit;
import com.pelnelio.ss.framework.uc.core.api.slt.InvalidSltFileCheckedException;
import com.pelnelio.ss.framework.uc.core.api.slt.SltConfig;
import com.pelnelio.ss.framework.uc.core.api.slt.SltConfigUtils;
import com.pelnelio.ss.framework.uc.internal.api.trace.SlcTelemetryUtils;
import com.pelnelio.ss.platform.api.content.core.asset.AssetUtilities;
import com.pelnelio.ss.platform.api.security.core.trust.TrustedStorageManager;
import com.pelnelio.uc.cli.internal.command.dynamic.IUcCliOperationProvider;
import com.pelnelio.uc.cli.internal.command.exception.CliExceptionHandler;
import com.pelnelio.uc.cli.internal.command.exception.CliExceptionMapper;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliProjectOrWorkspace;
import com.pelnelio.uc.cli.internal.command.slt.SltDefaultProvider;
import com.pelnelio.uc.cli.internal.command.util.OptionExtraction;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Entry point for the CLI. Each call builds a fresh picocli CommandLine around CliRoot, adds any
 * provider subcommands and slconf defaults, then executes it and returns the exit code.
 */
public class UcCli implements ICliRunner {

  /**
   * This list is empty, so the shared INSTANCE never registers dynamic commands. Callers that need
   * them use the three-argument handleCliCommands.
   */
  private static final ImmutableCollection<IUcCliOperationProvider> OPERATION_PROVIDERS = ImmutableList.of();

  private static final UcCli INSTANCE = new UcCli(OPERATION_PROVIDERS);

  private final ImmutableCollection<IUcCliOperationProvider> localProviders;

  public static UcCli instance() {
    return INSTANCE;
  }

  private UcCli(ImmutableCollection<IUcCliOperationProvider> providers) {
    localProviders = providers;
  }

  /**
   * Misused for testing backdoors only!
   *
   * @return junit cli!
   */
  public static UcCli junitNewInstance(ImmutableCollection<IUcCliOperationProvider> providers) {
    // Throws IllegalStateException unless running under JUnit.
    Preconditions.checkState(RuntimeUtils.isJUnitRunning(), "This method should only be called in a Junit test.");
    return new UcCli(providers);
  }

  public static int handleCliCommands(String[] args, ICliOutput feedback) {
    return INSTANCE.doCommand(args, feedback);
  }

  /**
   * Set up and run command in one
   *
   * @param args             command args
   * @param feedback         feedback
   * @param operationProviders enables specialized program with unique operations
   * @return exit code
   */
  public static int handleCliCommands(String[] args, ICliOutput feedback, ImmutableCollection<IUcCliOperationProvider> operationProviders) {
    // A new instance per call keeps these providers off the shared INSTANCE.
    return new UcCli(operationProviders).doCommand(args, feedback);
  }

  @Override
  public int doCommand(String[] args, ICliOutput feedback) {
    var cmd = setUpCommandLineObjectInternal(args, feedback);
    // Setup scans the raw args before picocli parses them, because the slconf default provider
    // must be installed before execute.
    return executeCommandLineObject(cmd, args, feedback);
  }

  /**
   * Sets up the command line object without executing it, for unit tests only.
   *
   * @param args                command args
   * @param feedback            feedback
   * @return command line object
   */
  public CommandLine junitSetUpCommandLineObject(String[] args, ICliOutput feedback) {
    Preconditions.checkState(RuntimeUtils.isJUnitRunning(), "Cannot call this method outside of a unit test!");
    return setUpCommandLineObjectInternal(args, feedback);
  }

  private CommandLine setUpCommandLineObjectInternal(String[] args, ICliOutput feedback) {
    Tracer tracer = SlcTelemetryUtils.slcCoreTracer();
    Span picocliLoadup = tracer.spanBuilder("slc-command-setup").startSpan();
    // Make `picocliLoadup` the current context.
    try (Scope s = picocliLoadup.makeCurrent()) {
      feedback.unifiedLogger().internalInfo("Program Arguments: " + Arrays.toString(args), null);
      // Headless CLI: override the default trust location and keep assets disabled
      TrustedStorageManager.overrideDefaultTrustLocation(true);
      AssetUtilities.setAssetsEnabled(false);

      // Set up Static instance state related to key specifics for this instance of the CLI
      UcCliStateSetup.setupInitialState(args);
      CommandLine cmd = new CommandLine(new CliRoot(feedback));

      // Tell users of generate-completion that an sdk has to be configured first.
      CommandLine genCmd = cmd.getSubcommands().get("generate-completion");
      // Asserts only run with -ea. Without them, a missing subcommand fails with a
      // NullPointerException on the next line.
      assert genCmd != null : "generate-completion command incorrectly removed as subcommand from root";
      CommandLine.Model.CommandSpec genCmdSpec = genCmd.getCommandSpec();
      String[] description = genCmdSpec.usageMessage().description();
      // Requires the command to declare at least one description line. The hint is appended to the
      // first one.
      description[0] += " Make sure to configure an sdk first with slc configuration --sdk <sdk_path>";
      genCmdSpec.usageMessage().description(description);

      // Dynamic commands are added after the built-in ones. A name clash surfaces as an
      // InitializationException, which safeAddCommand logs.
      populateDynamicCommands(args, feedback, cmd);
      // Must run before execute so that slconf values act as defaults during parsing.
      assignSltValueProvidersIfNeeded(args, feedback, cmd);

      cmd.setExitCodeExceptionMapper(CliExceptionMapper.INSTANCE);
      cmd.setExecutionExceptionHandler(new CliExceptionHandler(feedback));

      cmd.setOut(new PrintWriter(feedback.out()));
      cmd.setErr(new PrintWriter(feedback.err()));

      var color = feedback.session().isColour() ? CommandLine.Help.Ansi.ON : CommandLine.Help.Ansi.OFF;
      cmd.setColorScheme(CommandLine.Help.defaultColorScheme(color));
      return cmd;
    } finally {
      // The setup span ends even if setup throws.
      picocliLoadup.end();
    }
  }

  private int executeCommandLineObject(CommandLine cmd, String[] args, ICliOutput feedback) {
    Tracer tracer = SlcTelemetryUtils.slcCoreTracer();
    Span commandExecution = tracer.spanBuilder("slc-command-execution")
      .setAttribute("slc-args", Arrays.toString(args))
      .startSpan();
    try (var s = commandExecution.makeCurrent()) {
      Stopwatch commandTimer = null;
      // Timing starts at execute, so it excludes setup time.
      if (UcLogging.shouldLogTiming()) {
        commandTimer = Stopwatch.createStarted();
      }
      int returnVal = cmd.execute(args);
      if (null != commandTimer) {
        commandTimer.stop();
        feedback.out().println("Command execution time (minus startup) : " + commandTimer.elapsed(TimeUnit.MILLISECONDS) + " milliseconds");
      }
      try {
        // Shutdown runs whatever the command returned. Throwable is caught so that a shutdown
        // failure only warns and never changes the exit code.
        feedback.shutdownContexts();
      } catch (Throwable t) { // Safety hatch
        feedback.unifiedLogger().userWarning("Failed to properly shutdown SLC projects! If running in Daemon mode some projects may not operate correctly in future calls!", t);
      }
      // Only 0 is mapped, to IApplication.EXIT_OK. Every other code passes through unchanged.
      int exitCode = returnVal == 0 ? IApplication.EXIT_OK : returnVal;
      feedback.unifiedLogger().internalInfo("Command exited with exit code: " + exitCode, null);
      return exitCode;
    } finally {
      commandExecution.end();
    }
  }

  private void populateDynamicCommands(String[] args, ICliOutput feedback, CommandLine cmd) {
    localProviders.stream()
      .flatMap(p -> p.subOperations(args, feedback).stream())
      .forEach(sub -> safeAddCommand(cmd, sub, feedback));
  }

  /**
   * An explicit slconf file option is used even when the deactivation toggle is set, since only
   * the search path checks that toggle. An invalid file only warns, and the command runs without
   * slconf defaults.
   */
  private void assignSltValueProvidersIfNeeded(String[] args, ICliOutput feedback, CommandLine cmd) {
    OptionExtraction.argValue(args, BaseOptions.SLT_FILE_NAMES)
      .map(feedback::resolve)
      .or(() -> findSltFile(args, feedback))
      .ifPresent(sltFile -> {
        try {
          ISltConfigUnit slt = SltConfig.manager().fromSltConfigurationFile(sltFile, false);
          cmd.setDefaultValueProvider(new SltDefaultProvider(slt, feedback));
        } catch (InvalidSltFileCheckedException e) {
          String msg = "Problems loading an SLT configuration file found at " + sltFile + ": " + e.getMessage();
          feedback.unifiedLogger().userWarning(msg, e);
        }
      });
  }

  /**
   * Search order is generation destination, then project/workspace, then working directory. The
   * first location with a match wins.
   */
  private Optional<Path> findSltFile(String[] args, ICliOutput feedback) {
    boolean ignoreSlt = OptionExtraction.argToggle(args, BaseOptions.SLT_DEACTIVATION);
    if (ignoreSlt) {
      return Optional.empty();
    }

    // First, if the user has given a destination for generation, that is the highest priority
    Optional<Path> sltFile = OptionExtraction.argValue(args, CliProject.GEN_DEST_NAMES)
      .map(feedback::resolve)
      .flatMap(destination -> findSltFileInFolderOrAutogen(destination, feedback));
    if (sltFile.isPresent()) {
      feedback.out().println("Using .slconf in generation destination: " + sltFile.get().getFileName().toString());
      return sltFile;
    }

    // The next priority would be the project location.
    sltFile = computeProjectLocation(args, feedback)
      .flatMap(projFolder -> findSltFileInFolderOrAutogen(projFolder, feedback));
    if (sltFile.isPresent()) {
      feedback.out().println("Using .slconf in project/workspace location: " + sltFile.get().getFileName().toString());
      return sltFile;
    }

    // Finally, current working directory as a last ditch
    sltFile = findSltFileInFolderOrAutogen(feedback.workingDirectory(), feedback);
    if (sltFile.isPresent()) {
      feedback.out().println("Using .slconf in current working directory of SLC invocation: " + sltFile.get().getFileName().toString());
      return sltFile;
    }
    return Optional.empty();
  }

  /**
   * The autogen subfolder is searched only when the folder itself has no slconf. With several
   * matches, the first in the list is used and the others are only reported.
   */
  private static Optional<Path> findSltFileInFolderOrAutogen(Path folder, ICliOutput feedback) {
    List<Path> sltFiles = SltConfigUtils.searchSltIn(folder, feedback.unifiedLogger());
    if (sltFiles.isEmpty()) {
      sltFiles = SltConfigUtils.searchSltIn(folder.resolve(GenerationFilenameConstants.autogen()), feedback.unifiedLogger());
    }

    if (sltFiles.isEmpty()) {
      return Optional.empty();
    } else {
      if (sltFiles.size() > 1) {
        feedback.out().println("Multiple slconf files found " + sltFiles.toString());
      }
      return Optional.of(sltFiles.get(0));
    }
  }

  /**
   * Will look for a project option, then a workspace option, to locate the project folder
   *
   * @param args     to scan
   * @param feedback for resolution
   * @return the project folder (the parent of an .slcp file), if any such option was given
   */
  private static Optional<Path> computeProjectLocation(String[] args, ICliOutput feedback) {
    // The project option wins over the workspace option. A path ending in .slcp becomes its
    // parent, so "app/foo.slcp" gives "app".
    return OptionExtraction.argValue(args, CliProject.PROJECT_OPTIONS)
      .or(() -> OptionExtraction.argValue(args, CliProjectOrWorkspace.WORKSPACE_OPTIONS))
      .or(() -> findProjectPositionalParameter(args, feedback))
      .map(feedback::resolve)
      .map(p -> "slcp".equals(FileUtils.getExtension(p.getFileName().toString())) ? p.getParent() : p);
  }

  /**
   * Would locate a project file given as a positional parameter; currently always empty.
   *
   * @param args     to scan
   * @param feedback for resolution
   */
  private static Optional<String> findProjectPositionalParameter(String[] args, ICliOutput feedback) {
    // No positional parmeters have been established at this point, so it isn't logicially required for something like integrate to have this implemented just yet.
    return Optional.empty();
  }

  /**
   * A provider failure is logged as a user error and that command is skipped, while the rest of
   * the CLI still builds.
   */
  private static void safeAddCommand(CommandLine cmd, UcCliOperation op, ICliOutput feedback) {
    try {
      CommandLine.Model.CommandSpec spec = op.command(feedback);
      cmd.addSubcommand(op.name(), spec);
    } catch (CommandLine.InitializationException e) {
      feedback.unifiedLogger().userError("Dynamic command providers reported an issue with building the command line. " + e.getMessage(), e);
    } catch (Exception e) { // Keep the CLI usable if a provider fails to build its command.
      feedback.unifiedLogger().userError("Unknown exception occurred when populating dynamic command line arguments: " + e.getMessage(), e);
    }
  }
}
