/*
 * Checks the component cache from the hidden-free `cache-test` command. It loads an sdk and passes
 * every framework component through a conversion function, which by default writes the component
 * to its cache form and reads it back. Each result is compared with the original using `equals`.
 * The first mismatch renders both components, stops the loop and returns -1; otherwise it reports
 * success and returns EXIT_OK. `setCacheFunction` swaps the conversion before `runCacheTest` runs.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.internal.cache.ComponentProtoUtilities;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.ComponentRender;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Checks that every component of an sdk comes back equal after a round trip through the cache.
 */
@CommandLine.Command(
  name = "cache-test",
  description = "Test cache loading integrity. Will load every component in an sdk ensure they all come out of the cache the same way they entered. This should be run automatically on every" +
    " new build."
)
public final class UcCliCacheTest implements Callable<Integer> {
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
    // A missing sdk ends the command with `SdkRequiredException` instead of an exit code, leaving
    // the result to picocli's exception handling.
    return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
      .map(sdk -> runCacheTest(sdk, feedback))
      .orElseThrow(SdkRequiredException::new);
  }

  /**
   * The function is read on every `runCacheTest` call, so setting it beforehand replaces the
   * default round trip for this instance only.
   */
  public void setCacheFunction(Function<IUcComponent, IUcComponent> cacheFunction) {
    instanceCacheConvert = cacheFunction;
  }

  public int runCacheTest(final IUcSdkContent sdk, ICliOutput feedback) {
    int status = IApplication.EXIT_OK;
    ComponentRender.PrintOptions options = new ComponentRender.PrintOptions();
    options.useColour(true);

    final var framework = sdk.framework();
    var compIter = framework.allComponents().iterator();
    while (compIter.hasNext()) {
      IUcComponent comp = compIter.next();
      IUcComponent compFromCache = instanceCacheConvert.apply(comp);

      // Because of the `break`, at most one unequal pair is printed, and the status stays -1 no
      // matter how many components follow.
      if (!comp.equals(compFromCache)) {
        status = -1;
        feedback.out().println("Integrity issue! Two unequal components: ");
        feedback.out().println("-- Component from disk:");
        ComponentRender.renderComponent(comp, framework, options, feedback.out());
        feedback.out().println("-- Component from cache:");
        ComponentRender.renderComponent(compFromCache, framework, options, feedback.out());
        break;
      }
    }
    if (status == IApplication.EXIT_OK) {
      feedback.out().println("No cache integrity issues detected.");
    }

    return status;
  }

  /**
   * Builds the cache form and converts it back, reusing the original component's `metaSource`. An
   * `IOException` is rethrown unchecked, so it escapes `runCacheTest` and ends the loop without
   * any component output.
   */
  private static final Function<IUcComponent, IUcComponent> PRIMARY_CACHE_CONVERT = comp -> {
    try {
      return ComponentProtoUtilities.toComponent(ComponentProtoUtilities.toCacheComponent(comp), comp.metaSource());
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  };

  // Replaceable through setCacheFunction
  private Function<IUcComponent, IUcComponent> instanceCacheConvert = PRIMARY_CACHE_CONVERT;
}
