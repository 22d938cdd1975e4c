/*
 * Implements the picocli "examine" command, which prints a description of one component and,
 * unless --quick is given, its recommended instance names. call() loads the SDK through the mixins
 * and passes it to runExamine. runExamine tries to load a project, resolves the component name
 * through the optional extension, and then renders the component to the session's output.
 * renderExtras runs a framework-wide calculation that groups recommended instances by name and
 * lists which components recommend each one. If the component is not found, the command prints a
 * message and returns -1, and a missing SDK throws SdkRequiredException.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.Instantiability;
import com.pelnelio.ss.framework.uc.core.api.comp.RecommendedInstance;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.command.util.FoundComponent;
import com.pelnelio.uc.cli.internal.command.util.UcCliUtils;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.ComponentRender;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

/** Examines a given component and returns a documentation output. */
@Command(name = "examine",
         description = "examines a given component and returns a summary of "
                       + "that entire component, including the .slcc file it is from.")
public class UcCliExamine implements Callable<Integer> {

  /** mixins */
  @Mixin
  private BaseOptions       cliConfig;

  /**
   * Supplies the SDK location options; runExamine also uses it to derive SDK features for the
   * project load.
   */
  @Mixin
  private CliSdk            sdkCmd;

  @Mixin
  private CliSlcSdk         ptcSdk;

  /**
   * Loads the optional project, whose components widen what the name lookup can find.
   */
  @Mixin
  private CliProject        projectBase;

  /**
   * Optional extension that restricts or directs the component lookup; its value also appears in
   * the not-found message.
   */
  @Mixin
  private CliExtensionMixin ifExt;

  /**
   * The force flag is passed through to project loading.
   */
  @Mixin
  private CliForce          force;

  @ParentCommand
  private CliRoot           root;

  /**
   * Skipping the extras saves the framework-wide recommendation pass that renderExtras performs.
   */
  @Option(names = { "-q", "--quick" },
          description = "Only examines information that can be gleamed from the .slcc file itself. "
                        + "By default, some information, such as recommended instance names, "
                        + "require examining the entire sdk and will take extra time to process. "
                        + "This option disables any data output about a component that would "
                        + "otherwise take much longer to compute.")
  private boolean           quick;

  /**
   * The single positional argument naming the component to examine.
   */
  @Parameters(index = "0")
  String                    componentName;

  @Override
  public Integer call() {
    ICliOutput feedback = root.feedback(cliConfig);
    // SDK warnings are suppressed, and an empty result becomes an exception rather than an exit
    // code.
    return ptcSdk.loadPtcSdk(feedback, sdkCmd, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                 .map(ptc -> runExamine(ptc, feedback))
                 .orElseThrow(SdkRequiredException::new);
  }

  private int runExamine(IUcSdk sdk, ICliOutput feedback) {
    // A project that fails to load or is absent becomes null, and null is passed to the lookup
    // instead of stopping the command.
    IUcProject project = projectBase.loadProject(sdk,
                                                 feedback,
                                                 SltSdkFeatures.fromMixin(sdkCmd, feedback),
                                                 false,
                                                 false,
                                                 force.forceOperations())
                                    .orElse(null);
    // Only the component is kept from the lookup result; the rest of the FoundComponent is
    // dropped.
    Optional<IUcComponent> found = UcCliUtils.findComponent(componentName, ifExt, sdk, project, feedback)
        .map(FoundComponent::component);
    if (found.isPresent()) {
      // Colour follows the session setting, so plain output is produced when colour is off.
      ComponentRender.renderComponent(found.get(),
                      sdk.framework(),
                      new ComponentRender.PrintOptions().useColour(feedback.session()
                                                           .isColour()),
                      feedback.out());
      // Extras are printed after the main rendering and only when --quick is absent.
      if (!quick) {
        renderExtras(found.get(), sdk.framework(), feedback);
      }
      return IApplication.EXIT_OK;
    }
    Optional<String> extValue = ifExt.value();
    // For example, with name "foo" and extension "bar", this prints "Component foo could not be
    // found via extension bar. It may not exist. ..."; without an extension, the "via" clause is
    // omitted.
    feedback.out()
            .println(("Component " + componentName + " could not be found")
                     + (extValue.isPresent()
                         ? (" via extension " + extValue.get())
                         : "")
                     + ". It may not exist. If there are previous errors, refer to them for cause.");
    return -1;
  }

  /** Renders any unusual out put below the component */
  public void renderExtras(IUcComponent component, IUcFramework framework, ICliOutput feedback) {
    CliSessionData session = feedback.session();
    // The recommendations are computed against the whole framework, which is why --quick skips
    // this step.
    List<RecommendedInstance> recs = Instantiability.calculateRecommendedInstances(component,
                                                                                   framework);
    if (!recs.isEmpty()) {
      // Multimaps.index keeps the keys in the order they first appear. For example,
      // recommendations (inst0 from A), (inst0 from B) and (inst1 from C) give one line "inst0
      // from A, B" and one line "inst1 from C".
      Multimap<String, RecommendedInstance> groupedRecs =
          Multimaps.index(recs, recommendation -> recommendation.instanceName());
      feedback.out()
              .println("This instantiable component has some recommended instance names: ");
      for (String instaName : groupedRecs.keySet()) {
        // The recommender ids for one instance name are joined with ", " and printed in green
        // after the yellow instance name.
        String allNames = groupedRecs.get(instaName)
                                     .stream()
                                     .map(rec -> rec.recommender()
                                                    .id())
                                     .collect(Collectors.joining(", "));
        feedback.out()
                .println(session.colourIfNeeded(instaName, CliColour.YELLOW) + " from "
                         + session.colourIfNeeded(allNames, CliColour.GREEN));
      }
      return;
    }
  }
}
