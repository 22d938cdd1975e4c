/*
 * Turns one adapter pack function into a picocli subcommand. command() builds a spec from an inner
 * LocalRun callable, gives it a name and description, and adds one String option per function
 * argument. When picocli later invokes LocalRun, the options the user gave are collected into a
 * name-to-value map and passed to AdapterPackAcUtils.runApackJob. Its integer result becomes the
 * exit code. LocalRun also captures the OpenTelemetry context that is current when the spec is
 * built, and restores it around the run.
 */
package com.pelnelio.uc.cli.internal.command.dynamic.adapterpack;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.api.trace.OpenTelemetryContext;
import com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack.AdapterPackAcUtils;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.uc.cli.internal.command.UcCliOperation;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.ParseResult;
import picocli.CommandLine.Spec;

/**
 * An {@link UcCliOperation} implementation that exposes an {@link IAdapterPackFunction function} as a sub-command of
 * {@link UcCliAdapterPackOperation}.
 */
public class UcCliAdapterPackFunctionOperation implements UcCliOperation {

  private final IAdapterPackFunction function;

  public UcCliAdapterPackFunctionOperation(IAdapterPackFunction function) {
    this.function = function;
  }

  @Override
  public String name() {
    // The generate function always gets the fixed name "generate". Every other function uses its
    // type id, so two functions with the same id end up with the same name.
    if (AdapterPackAcUtils.FUNCTION_UC_GENERATE.equals(this.function.type())) {
      return "generate";
    }
    return this.function.type().id();
  }

  @Override
  public String description() {
    // Passes null where createFunctionOptions passes an argument name, so the command and each of
    // its options are described through the same call.
    return AdapterPackAcUtils.description(this.function, null);
  }

  @Override
  public CommandSpec command(ICliOutput feedback) {
    CommandSpec commandSpec = CommandSpec.forAnnotatedObject(new LocalRun(feedback));
    commandSpec.name(name());
    commandSpec.usageMessage().description(description());
    createFunctionOptions(commandSpec);
    return commandSpec;
  }

  /**
   * Turns an option name into its map key by dropping one character when the name starts with a
   * dash, and two characters otherwise. For example, "-region" becomes "region".
   */
  private static String trimStartingDashes(String dashyCommand) {
    if (dashyCommand.startsWith("-")) {
      return dashyCommand.substring(1);
    }

    return dashyCommand.substring(2);
  }

  public void createFunctionOptions(CommandSpec spec) {
    // Copying into a set drops repeated argument names, so each argument adds its option names
    // only once.
    Set<String> arguments = ImmutableSet.copyOf(function.arguments());

    for (String arg : arguments) {
      // Each argument is accepted in both spellings, so argument "region" gives -region and
      // --region. Its value is kept as a raw String.
      String[] names = {"-" + arg, "--" + arg};
      OptionSpec.Builder optionSpecBuilder = OptionSpec.builder(names)
                                                       .type(String.class)
                                                       .description(AdapterPackAcUtils.description(function, arg));
      spec.addOption(optionSpecBuilder.build());
    }
  }

  @SuppressWarnings("unused")
  private final class LocalRun implements Callable<Integer> {

    @Spec
    CommandSpec spec;


    @Mixin
    private CliSdk sdk;

    @Mixin
    private BaseOptions cliConfig;

    private final ICliOutput systemFeedback;
    private final OpenTelemetryContext otContext;

    LocalRun(ICliOutput feedback) {
      systemFeedback = feedback;
      // Captures the trace context that is current while the command tree is built, so the run is
      // traced under it even if call() happens in another context.
      otContext = OpenTelemetryContext.create(Context.current());
    }

    @Override
    public Integer call() {

      try (Scope s = otContext.context().makeCurrent()) {
        ICliOutput feedback = cliConfig.feedback(systemFeedback.session().out(), systemFeedback.session().err(), systemFeedback);
        ParseResult pr = spec.commandLine().getParseResult();
        // Only options the user actually gave are included. Each is keyed by its first name with
        // the dashes trimmed, and its value is the parsed String, or null.
        Map<String, Object> options = pr.matchedOptions()
                                        .stream()
                                        .collect(Collectors.toMap(opt -> trimStartingDashes(opt.names()[0].toString()),
                                                                  opt -> pr.matchedOptionValue(opt.names()[0], null)));


        try {

          Integer exitCode = AdapterPackAcUtils.runApackJob(function, options, feedback.out(), feedback.err(), null);
          // A zero result is passed straight back. Any other code is reported on err and still
          // returned unchanged as the exit code.
          if (exitCode == 0) {
            return exitCode;
          } else {
            feedback.err().println("Error running command. Exit code: " + exitCode);
            return exitCode;
          }
        } catch (ParseException e) {
          // Parse and argument errors are reported with their message only and map to -1. Any
          // other exception also prints its stack trace and maps to -1.
          feedback.err().println("Error reading command line parameters: " + e.getMessage());
          return -1;
        } catch (IllegalArgumentException e) {
          feedback.err().println("Error handling input arguments: " + e.getMessage());
          return -1;
        } catch (Exception e) {
          feedback.err().println("Unexpected Exception during command line processing: " + e.getMessage());
          e.printStackTrace(feedback.err());
          return -1;
        } finally {
          // Flushing in finally makes the error text visible on every path, including the early
          // returns.
          feedback.err().flush();
        }

      }
    }

  }
}
