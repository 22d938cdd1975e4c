/*
 * Command "examine": run takes exactly one positional argument as a component id, looks it up in
 * the SDK framework and prints it with ComponentRender, in colour when the global setting allows.
 * Unless --quick is given, renderExtras then works out the recommended instance names across the
 * framework and prints them grouped by name. A wrong argument count returns -1. Every other path,
 * including a component that is not found, returns EXIT_OK.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.Instantiability;
import com.pelnelio.ss.framework.uc.core.api.comp.RecommendedInstance;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliGlobalState;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.ComponentRender;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;
import org.jline.utils.AttributedStyle;

/**
 * Renders a single component to the user.
 */
public class UcCliExamine extends UcCliSdkOperation
{

  @Override
  public String name()
  {
    return "examine";
  }

  @Override
  public String description()
  {
    return "examines a given component and returns a summary of that entire component, including the .slcc file it is from.";
  }

  @Override
  public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception
  {
    // get the component from the remaining args
    List<String> examineArgs = programInput.getArgList();
    // Zero or several positional arguments print an error to standard error and return -1, not the
    // success code.
    if (examineArgs.size() != 1)
    {
      System.err.println("Examine requires only one argument: the component name");
      return -1;
    }

    String componentName = examineArgs.get(0);
    Optional<IUcComponent> found = sdk.framework().findComponent(componentName);
    if (found.isPresent())
    {
      // render the component
      ComponentRender.renderComponent(found.get(), sdk.framework(),
          new ComponentRender.PrintOptions().useColour(CliGlobalState.isColour()),
          feedback.out);

      // The extras step can be slow, so --quick skips it.
      if (!programInput.hasOption(OPT_QUICK))
      {
        renderExtras(found.get(), sdk.framework(), feedback);
      }

    } else
    {
      // A missing component is reported on normal output and still returns EXIT_OK.
      feedback.out.println("Component " + componentName + " does not exist in this sdk");
    }

    return IApplication.EXIT_OK;
  }

  /**
   * Prints nothing when the component has no recommended instances. Otherwise it groups them by
   * instance name, so (inst0 from a) and (inst0 from b) print as one line: "inst0 from a, b".
   */
  public void renderExtras(IUcComponent component, IUcFramework framework, CliOutput feedback)
  {
    List<RecommendedInstance> recs = Instantiability.calculateRecommendedInstances(component, framework);
    if (!recs.isEmpty())
    {
      // Multimaps.index keeps the input order within each group, so the recommender ids are listed
      // in the order the calculation returned them.
      Multimap<String, RecommendedInstance> grouped = Multimaps.index(recs, (rec) -> rec.instanceName());
      feedback.out.println("This instantiable component has some recommended instance names: ");
      for (String instaName : grouped.keySet())
      {
        String allNames = grouped.get(instaName).stream().map(rec -> rec.recommender().id()).collect(
            Collectors.joining(
                ", "));
        feedback.out.println(CliUtility.colourIfNeeded(instaName, AttributedStyle.YELLOW) + " from " + CliUtility.colourIfNeeded(allNames, AttributedStyle.GREEN));
      }
    }
  }

  @Override
  public String helpSuffix()
  {
    return "[component name] --quick";
  }

  @Override
  public void addGenerationOptions(Options cOptions)
  {
    cOptions.addOption(OPT_QUICK, OPT_QUICK_LONG, false,
        "Only examines information that can be gleamed from the .slcc file itself. By default, some information, such as recommended instance names, require examining the entire sdk and will take extra time to process. This options disables any data output about a component that would otherwise take much longer to compute.");
  }

  /**
   * "q" is the short option name and "quick" is the long one for this command.
   */
  private static final String OPT_QUICK = "q";

  private static final String OPT_QUICK_LONG = "quick";
}
