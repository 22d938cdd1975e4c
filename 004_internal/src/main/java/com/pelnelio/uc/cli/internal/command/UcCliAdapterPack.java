/*
 * Backs the `adapter-packs` subcommand, which prints where adapter packs come from. `call` builds
 * the feedback from the parent `CliRoot`, tries to load an sdk without warnings, and hands
 * `listApacks` the custom paths from the external-tools mixin together with that sdk. Custom paths
 * win whenever they are defined. Without them, a loaded sdk selects which registered packs are
 * printed. With neither, the command prints an error and returns 1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPack;
import com.pelnelio.ss.platform.api.apack.core.model.external.ExternalAdapterPack;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExternalTools;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
  name = "adapter-packs",
  description = "Displays a list of all adapter packs registered, based on the form of the command. An SLT Config File can be supplied and if so this will print out all the packs found "
    + "after parsing the `adapter-packs` or `tool-data` sections (as well as if either of those are supplied via command line to this call). Otherwise, this command will require an sdk "
    + "reference and will output the adapter packs relevant to the sdk. Be aware these are considered exclusive -- whilst it is not an error to define both, the apack listings coming from "
    + "an SLT-aware run supercede the sdk, so if you wish to know what the sdk provides only in a non-SLT environment, do not pass in the `adapter-pack` suite of options and either don't supply an slt "
    + "configuration file, or use `--ignore-slt` to forcibly shut that feature off."
)
public class UcCliAdapterPack implements Callable<Integer> {

  @CommandLine.Mixin
  private BaseOptions cliConfig;

  @CommandLine.Mixin
  private CliExternalTools cliExtTools;

  @CommandLine.Mixin
  private CliSdk sdkCmd;

  @CommandLine.Mixin
  private CliSlcSdk ptcSdk;

  @CommandLine.ParentCommand
  private CliRoot root;

  @SuppressWarnings("resource")
  @Override
  public Integer call() {
    final var feedback = root.feedback(cliConfig);

    // `orElse(null)` turns a failed or absent sdk load into null, and `listApacks` reads null as
    // "no sdk given".
    IUcSdk loaded = ptcSdk.loadPtcSdk(feedback, sdkCmd, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElse(null);
    return listApacks(cliExtTools.customsDefined(), cliExtTools.customAdapterPacks(feedback), loaded, feedback);
  }

  private Integer listApacks(boolean useCustoms, List<Path> customs, IUcSdk sdk, ICliOutput feedback) {

    // This branch is checked before the sdk, so defined custom paths are printed one per line with
    // a "- " prefix even when an sdk also loaded.
    if (useCustoms) {
      feedback.out().println("SLT-Awareness Detected. Using directly provided custom external tool listing.");
      customs.forEach(c -> feedback.out().println("- " + c));
      return 0;
    }

    if (sdk != null) {
      feedback.out().println("No SLT Detected. Using Adapter Pack Tool data from SDK and Global Configuration.");
      for (IAdapterPack apack : AdapterPackManager.instance().adapterPacks()) {
        // An external pack with no "contributingSdk" property is listed for any sdk. One with an
        // id is listed only if the id equals the loaded sdk's name; for example, id "a" with sdk
        // "b" is skipped.
        if (apack instanceof ExternalAdapterPack studioApack) {
          String sdkId = (String) studioApack.studioProperties().get("contributingSdk");
          if (sdkId == null || sdk.getName().equals(sdkId)) {
            feedback.out().println("- " + apackLocToString(apack));
          }
        } else {
          // Packs that are not external carry no sdk tag and are always printed.
          feedback.out().println("- " + apackLocToString(apack));
        }
      }

      return 0;
    }

    // Reached only when no custom paths are defined and no sdk loaded, so the command returns exit
    // code 1.
    feedback.err().println("Requested to print adapter pack paths, but without an SLT Configuration or provided sdk, this query cannot be answered.");
    return 1;
  }

  private String apackLocToString(IAdapterPack apack) {
    // Produces "source: /abs/path", with the source name in lower case. A pack without a root
    // shows its label directly followed by "(no path)", with no space between them.
    return apack.source().toString().toLowerCase() + ": " + (apack.root() != null ? apack.root().getAbsolutePath() : apack.label() + "(no path)");
  }
}
