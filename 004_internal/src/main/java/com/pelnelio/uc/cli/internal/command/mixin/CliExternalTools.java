/*
 * Picocli option holder for custom adapter pack folders. It reports whether the option was given
 * at all, even as an empty list, and resolves the given entries to paths through the command's
 * output helper. It also exposes the session-wide adapter pack manager.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.internal.api.project.state.SessionApackManager;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

public class CliExternalTools {

  /**
   * Each occurrence is split on commas, so "--tool-path a,b" yields the entries "a" and "b".
   */
  @CommandLine.Option(names = { "--tool-path", "--adapter-packs" },
           paramLabel = "ADAPTER_PACK_FOLDER_PATHS",
           split = ",",
           description = {
              "List of paths to folders containing valid packs (see documentation regarding adapter pack specifications for details). If this "
                  + "is provided in any fashion, even an empty list, then no adapter packs that are normally installed in the sdk, "
                  + "nor in any known installation paths (such as STUDIO_ADAPTER_PACK_PATH environment variable) are considered. "
                  + "This is intended to support SLT Configuration File based usage of SLC, which encourages slt configuration files "
                  + "to represent the full reproducibility of tasks such as this generation. "
                  + "Because this can be supplied by a shared variable --tool-path and that is the most likely usage of this for SLT, "
                  + "this will ignore adapter packs that it cannot load. "
                  + "Use the adapter-packs command to confirm what SLC actually sees." })
  private List<String> customAdapterPacks;

  /**
   * True even for an empty list, because picocli leaves the field null only when the option is
   * absent. This is how callers tell "not given" from "given but empty".
   */
  public boolean customsDefined() {
    if (customAdapterPacks != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns the shared SessionApackManager singleton rather than one tied to this option holder.
   */
  public SessionApackManager apackManager() {
    return SessionApackManager.instance();
  }

  /**
   * An absent option also gives an empty list, so this result alone cannot distinguish the two
   * cases; use customsDefined for that.
   */
  public ImmutableList<Path> customAdapterPacks(ICliOutput feedback) {
    if (customAdapterPacks == null) {
      return ImmutableList.of();
    }
    return customAdapterPacks.stream()
        .map(feedback::resolve)
        .collect(ImmutableList.toImmutableList());
  }
}
