/*
 * Hidden `cache_update` command that only loads an sdk through the mixins and relies on the
 * loading step itself to refresh the cache. It returns 0 once an sdk is loaded; otherwise it
 * prints a notice and throws `SdkRequiredException`.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
  name = "cache_update",
  hidden = true,
  description = "Loads up the sdk, and updates the cache if needed. Performs no other operation. The request to update the cache can be augmented with a path to a cache file."
)
public class UcCliCacheUpdate implements Callable<Integer> {

  @CommandLine.Mixin
  private BaseOptions cliConfig;

  @CommandLine.Mixin
  private CliSdk sdkBase;

  @CommandLine.Mixin
  private CliSlcSdk ptcSdkBase;

  @CommandLine.ParentCommand
  private CliRoot root;

  @SuppressWarnings("resource")
  @Override
  public Integer call() {
    final var feedback = root.feedback(cliConfig);
    // The loaded sdk itself is discarded, since loading was the whole job, so success maps
    // straight to exit code 0.
    return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
      .map(x -> 0)
      .orElseThrow(() -> {
        // The notice is printed before the exception is built, so the user learns the cache was
        // left unchanged.
        feedback.out().println("Due to sdk loading issues, the cache was not updated.");
        return new SdkRequiredException();
      });
  }
}
