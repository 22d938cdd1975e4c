/*
 * Implements a hidden, experimental picocli command that opens one component's metadata file in an
 * external editor chosen in the CLI configuration. call() first handles the --supported listing,
 * then checks for a component id, then loads the SDK through the mixins and passes it to
 * runEditor. runEditor resolves the first id to a component and hands it to handleEditorOpen,
 * which starts the editor process. Each failure path returns -1, except a missing SDK, which
 * throws SdkRequiredException.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "editor", hidden = true,
         description = "Opens the configured external editor against a component so that it may be edited. "
                       + "This command is experimental.")
public class UcCliEditor implements Callable<Integer> {

  @Mixin
  private BaseOptions cliConfig;

  @Mixin
  private CliSdk sdkBase;

  @Mixin
  private CliSlcSdk ptcSdkBase;

  @ParentCommand
  private CliRoot root;

  @Option(names = { "-u", "--supported" }, description = "Suspends actual editor opening -- "
                                                         + "instead, prints out a list of "
                                                         + "third-party editors known to work "
                                                         + "with this command.")
  private boolean showSupported;

  @Parameters
  private List<String> componentIdMaybe = new ArrayList<>();

  @Override
  public Integer call() {
    // All messages and the editor setting come through this feedback object, built by the parent
    // command from the shared base options.
    ICliOutput feedback = root.feedback(cliConfig);
    // The listing is handled before any id check or SDK load, so it works with no arguments and no
    // SDK.
    if (showSupported) {
      printSupported(feedback.out());
      return IApplication.EXIT_OK;
    }
    if (componentIdMaybe.isEmpty()) {
      feedback.err().println("a component id must be specified to open an editor for it.");
      return -1;
    }
    // SDK warnings are suppressed here, and an empty result becomes an exception rather than an
    // exit code.
    return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                     .map(sdk -> runEditor(sdk, feedback))
                     .orElseThrow(SdkRequiredException::new);
  }

  /**
   * Only the first positional id is used and any extra ids are ignored; an id that matches no
   * component returns -1 without printing anything.
   */
  private int runEditor(IUcSdk sdk, ICliOutput feedback) {
    // call() only reaches this method after rejecting an empty id list.
    assert !componentIdMaybe.isEmpty();
    return sdk.framework()
              .findComponent(componentIdMaybe.get(0))
              .map(comp -> handleEditorOpen(comp, feedback))
              .orElse(-1);
  }

  private static void printSupported(PrintStream feedback) {
    feedback.println("Known Supported Apps: ");
    feedback.println("Atom, Notepad++");
  }

  private static int handleEditorOpen(IUcComponent found, ICliOutput feedback) {
    IMetaSource source = found.metaSource();
    // toAbsolutePath resolves a relative path against the process's current directory, not the
    // feedback working directory set on the process below.
    String argument = source.path()
                            .toAbsolutePath()
                            .normalize()
                            .toString();
    // Defaulting to the empty string makes an unset setting and a blank one take the same error
    // path.
    String editor = feedback.config()
                            .get(CorePersistables.EXTERNAL_APP_EDITOR)
                            .orElse("");
    if (Strings.isNullOrEmpty(editor)) {
      feedback.out()
              .println("Cannot open editor: none defined. Use 'slc configuration' to set a path.");
      return -1;
    }
    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(feedback.workingDirectory()
                         .toFile());
    // ProcessBuilder passes each element as a single argument without shell parsing, so the
    // setting must name an executable alone, with no extra flags.
    pb.command(editor, argument);
    try {
      // start() does not wait for the editor, so success means only that the process launched; the
      // editor's own exit status is never checked.
      pb.start();
      return IApplication.EXIT_OK;
    }
    catch (IOException e) {
      // An IOException, such as an editor path that cannot be executed, is reported on stderr and
      // also logged with its stack trace.
      feedback.err()
              .println("Editor could not start: " + e.getMessage());
      Log.warning(e.getMessage(), e);
      return -1;
    }

  }

}
