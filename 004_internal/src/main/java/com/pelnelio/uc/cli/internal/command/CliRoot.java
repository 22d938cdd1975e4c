/*
 * Defines the root picocli command that groups every listed subcommand; run on its own it does no
 * work and returns 0. It holds the ICliOutput passed to its constructor, and subcommands that get
 * it as their parent command (as SlcTuning does) use session() and feedback(BaseOptions) to reach
 * the session streams. Each subcommand's output is therefore built from the same session out and
 * err streams and the same system output, combined with that subcommand's own options.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.command.metaexport.UcCliMetadataExport;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import picocli.AutoComplete;
import picocli.CommandLine;

/**
 * The root Slc CLI command. This represents the "Command group" that holds all subcommands.
 */
@CommandLine.Command(name = "slc", subcommands = {UcCliConfiguration.class,
    UcCliExamine.class,
    UcCliWorkspaceExamine.class,
    UcCliWorkspaceVerify.class,
    UcCliGenerate.class,
    UcCliFilter.class,
    UcCliClone.class,
    UcCliEditor.class,
    UcCliShowAvailable.class,
    UcCliValidate.class,
    UcCliValidateProject.class,
    UcCliValidateSdk.class,
    UcCliValidateUpgrade.class,
    UcCliSummary.class,
    UcCliSdkSummary.class,
    UcCliSltSummary.class,
    UcCliExamples.class,
    UcCliWhere.class,
    UcCliPythonDryRunner.class,
    UcCliPythonUnitDryRunner.class,
    SlcTuning.class,
    UcCliCacheTest.class,
    UcCliMetadataExport.class,
    UcCliDependencyPrune.class,
    UcCliPossibilities.class,
    UcCliDependencyGraph.class,
    UcCliCacheUpdate.class,
    UcCliOff.class,
    UcCliWriteVersion.class,
    UcCliUpgrade.class,
    UcCliSignature.class,
    UcCliSbom.class,
    UcCliAdapterPack.class,
    AutoComplete.GenerateCompletion.class,
    UcCliGenerateDemoSdk.class,
    UcCliZclConfiguratorTemp.class
})
public class CliRoot  implements Callable<Integer> {
  // Filled in by picocli from the shared base options when the root command line is parsed.
  @CommandLine.Mixin BaseOptions cliConfig;
  private final ICliOutput systemFeedback;

  public CliRoot(ICliOutput systemFeedback) {
    this.systemFeedback = systemFeedback;

  }

  @Override
  public Integer call() {
    // Invoking the group without a subcommand reports success with exit code 0.
    return 0;
  }

  public CliSessionData session() {
    return systemFeedback.session();
  }

  // Each subcommand passes its own BaseOptions, so the returned output is built from that
  // subcommand's options while writing to the session's out and err streams.
  public ICliOutput feedback(BaseOptions base) {
    return base.feedback(session().out(), session().err(), systemFeedback);
  }
}
