/*
 * Groups the CLI-capable functions of one adapter pack under a single picocli command named by the
 * pack's CLI key. The constructor keeps the functions tagged with the CLI compatibility value,
 * plus the generate function, and wraps each one in UcCliAdapterPackFunctionOperation, keyed by
 * name. command() then builds the group spec, attaches one subcommand per entry and lists each
 * entry in the usage text. Running the group itself only prints usage.
 */
package com.pelnelio.uc.cli.internal.command.dynamic.adapterpack;

import com.pelnelio.ss.framework.uc.core.internal.setup.acts.apack.AdapterPackAcUtils;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.uc.cli.internal.command.UcCliOperation;
import com.pelnelio.uc.cli.internal.command.mixin.HelpOptions;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.InitializationException;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Spec;

/**
 * A UcCliOperation grouping for an adapter pack. This will give easy access to the {@link IAdapterPackFunction}
 * commands.
 */
public class UcCliAdapterPackOperation implements UcCliOperation {

  /**
   * Holder class to get {@link CommandSpec#forAnnotatedObject} to treat this as a Command.
   */
  @Command
  private static final class LocalRun implements Callable<Integer> {

    @Spec
    CommandSpec spec;

    @Mixin
    HelpOptions help;

    /**
     * Reached when the group is run without a subcommand: it prints usage and returns 1 as the
     * exit code.
     */
    @Override
    public Integer call() {
      CommandLine cmdLine = spec.commandLine();
      cmdLine.usage(cmdLine.getOut());
      return 1;
    }
  }


  private String apackId;
  private IAdapterPack apack;
  private Map<String, UcCliOperation> operations;

  public UcCliAdapterPackOperation(IAdapterPack apack) {
    this.apack = apack;
    this.apackId = AdapterPackAcUtils.cliKey(this.apack);

    // Collectors.toMap throws IllegalStateException when two kept functions resolve to the same
    // name, so such a pack fails here before any command is built.
    operations = Stream.of(this.apack.functionTypes())
                       .map(this.apack::function)
                       .filter(f -> UcCliAdapterPackOperationProvider.CLI_COMPATIBILITY.equals(f.compatibility()) ||
                                    AdapterPackAcUtils.FUNCTION_UC_GENERATE.equals(f.type()))
                       .map(UcCliAdapterPackFunctionOperation::new)
                       .collect(Collectors.toMap(f -> f.name(), f -> f));

  }

  @Override
  public String name() {
    return apackId;
  }

  @Override
  public String description() {
    return AdapterPackAcUtils.cliDescription(this.apack);
  }

  @Override
  public CommandSpec command(ICliOutput feedback) {
    // A fresh LocalRun per call gives each group spec its own injected spec and help mixin.
    CommandSpec subCommandSpec = CommandSpec.forAnnotatedObject(new LocalRun());
    List<String> usageMessage = new ArrayList<>();
    usageMessage.add(description());
    try {
      // Subcommands and usage lines follow the map's iteration order, which need not match the
      // pack's function order.
      for (Entry<String, UcCliOperation> operationPair : operations.entrySet()) {
        String opName = operationPair.getKey();
        UcCliOperation op = operationPair.getValue();

        CommandSpec subsubSpec = op.command(feedback);
        subCommandSpec.addSubcommand(opName, subsubSpec);
        subsubSpec.parent(subCommandSpec);

        // describe usage
        usageMessage.add(opName + " : " + op.description());
      }
    } catch (InitializationException e) {
      // A picocli conflict stops the loop at the failing entry. The conflict is reported as a
      // warning, and the subcommands added before it stay on the returned spec.
      String message =
          "Adapter Pack CLI Conflict! " + apackId + " defines operations that conflicts with " +
          "itself or other adapter packs. Ensure the apack.info defines commands that do not share " +
          "the same names or provide the same options for the same command as other commands or " +
          "other adapter packs. This adapter pack was ignored. " + e.getMessage();
      feedback.unifiedLogger().userWarning(message, e);
    }
    // The first usage line is the pack description. It is followed by one "name : description"
    // line for each subcommand added before any conflict.
    subCommandSpec.usageMessage().description(usageMessage.toArray(new String[0]));
    subCommandSpec.usageMessage().synopsisSubcommandLabel("[command] [command_options]");
    return subCommandSpec;
  }

}
