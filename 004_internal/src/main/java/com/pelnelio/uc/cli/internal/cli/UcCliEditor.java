/*
 * Command "editor": run converts the parsed command line back into a shell-style string, limited
 * to the long option names in ourOptions. It then hands that string, the SDK framework and the
 * output to CliEditor.handleEditorCommand, which does the editor work. It returns EXIT_OK after
 * the handler returns.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliEditor;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

public class UcCliEditor extends UcCliSdkOperation
{

  @Override
  public String name()
  {
    return "editor";
  }

  @Override
  public String description()
  {
    return "opens the configured external editor against a component so that it may be edited";
  }

  @Override
  public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception
  {
    // The conversion is given ourOptions, which lists the same long names that
    // addGenerationOptions registers.
    String input = UcCli.convertForShellInterpreter(programInput, ourOptions);
    CliEditor.handleEditorCommand(input, sdk.framework(), feedback);
    return IApplication.EXIT_OK;
  }

  @Override
  public String helpSuffix()
  {
    return "[-set path <app_path>, -clear path] -supported -current <component_id>";
  }

  @Override
  public void addGenerationOptions(Options cOptions)
  {
    cOptions.addOption("l", "clear", false, "clears the current editor configuration for the given variable. Currently only 'path' is recognised.");
    cOptions.addOption("e", "set", true, "sets the current editor to use this application. Currently only 'path' is recognised.");
    cOptions.addOption("u", "supported", false, "prints out known supported applications");
    cOptions.addOption("n", "current", false, "prints out the current editor that will be used, if any");
  }

  /**
   * These are the long names of the four options registered above.
   */
  private static final Set<String> ourOptions = ImmutableSet.of("clear", "set", "supported", "current");
}
