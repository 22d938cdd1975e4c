/*
 * Picocli mixin that holds three mutually exclusive extension options (an id, a hidden alias for
 * the id, and a path) and turns them into an SDK extension or a directory. Callers read the raw
 * choice through value, extensionId and extensionPath. findExtension looks up an extension
 * framework by id or by path and throws if none matches. resolverPath uses that choice to pick a
 * working directory, falling back to the SDK's own directory. overrideExtensionPath can replace
 * whatever the user typed with a path before those lookups run, so it must be called first to take
 * effect.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Path;
import java.util.Optional;

import picocli.CommandLine;

public final class CliExtensionMixin implements ICliExtensionResolver {
  /**
   * Picocli leaves this null when none of the group's options is given, which is why every
   * accessor checks for null first.
   */
  @CommandLine.ArgGroup(exclusive = true)
  ExtensionArgs extensionArgs;

  static class ExtensionArgs {
    @CommandLine.Option(names = { "-extid", "--extension-id" }, description = "Apply this operation to an extension within the sdk, as opposed to the sdk itself. The extension must be given in the form of 'id:version'. For instance, an extension with id 'arc' of version '2.0.1' would  be passed as 'arc:2.0.1'. If either extension option is left off, this operation will apply to the sdk itself.")
    private String extensionId;

    /**
     * Hidden alias for the id option; extensionId reads it only when the visible id field is null.
     */
    @CommandLine.Option(names = { "-ext", "--extension" }, hidden = true)
    private String oldExtId;

    @CommandLine.Option(names = { "-extpath", "--extension-path" }, description = "Apply this operation to an extension within the sdk, as opposed to the sdk itself. The extension must be "
        + " given in the form of a file path either relative to the SDK or absolute. "
        + " If either extension option is left off, this operation will apply to the sdk itself.")
    private String extensionPath;
  }

  /**
   * An id wins over a path; an id for which TextUtils.hasContent is false falls through to the
   * path option.
   */
  public Optional<String> value() {
    if (TextUtils.hasContent(extensionId())) {
      return Optional.of(extensionId());
    }
    return extensionPath();
  }

  /**
   * Returns null rather than an empty Optional when no id was given, and findExtension and value
   * test it that way.
   */
  public String extensionId() {
    if (extensionArgs == null) {
      return null;
    }

    if (extensionArgs.extensionId != null) {
      return extensionArgs.extensionId;
    }
    if (extensionArgs.oldExtId != null) {
      return extensionArgs.oldExtId;
    }
    return null;
  }

  public Optional<String> extensionPath() {
    if (extensionArgs == null) {
      return Optional.empty();
    }

    return Optional.ofNullable(extensionArgs.extensionPath);
  }

  /**
   * Clears both id fields so that later lookups take the path branch. The reason is printed only
   * when the group already existed and held at least one value, that is, when a user-supplied
   * choice is being replaced.
   */
  public void overrideExtensionPath(String extPath, String reason, ICliOutput feedback) {
    if (extensionArgs == null) {
      extensionArgs = new ExtensionArgs();
    } else if (extensionArgs.extensionId != null || extensionArgs.oldExtId != null || extensionArgs.extensionPath != null) {
      feedback.out().println(reason);
    }
    extensionArgs.extensionId = null;
    extensionArgs.oldExtId = null;

    extensionArgs.extensionPath = extPath;
  }

  /**
   * The id is checked before the path. An id is parsed as 'id:version', and a malformed one throws
   * UcException with code -8. A path is matched with FileUtils.isSameFile against each extension's
   * directory, and the first match is used. An empty Optional comes back only when neither option
   * is set; a miss in either branch throws.
   */
  public Optional<IUcAdditionalFramework> findExtension(ICliOutput feedback, IUcFramework framework) {
    String reference;
    Optional<IUcAdditionalFramework> extFramework;
    if (extensionId() != null) {
      reference = extensionId();
      UcSdkReference extId = UcSdkReference.fromCombinedString(extensionId())
          .unwrapOrThrow(s -> new UcException("Extension is incorrectly formatted: " + s, -8));
      extFramework = framework.findSdkExtension(extId);
    } else if (extensionPath().isPresent()) {
      reference = extensionPath().get();
      Path referencedExtension = determineReferencedExtension(reference, feedback);
      extFramework = framework.sdkExtensions()
          .values()
          .stream()
          .filter(e -> FileUtils.isSameFile(referencedExtension, e.directory().toPath()))
          .findFirst();
    } else {
      return Optional.empty();
    }
    if (!extFramework.isPresent()) {
      throw new UcException("SDK Extension not found for: " + reference + " in " + framework.name(), -8);
    }
    return extFramework;
  }

  // A path to an .slce file refers to the extension directory containing it
  private static Path determineReferencedExtension(String reference, ICliOutput feedback) {
    Path refExt = feedback.resolve(reference);
    // For example, a reference to "exts/arc/arc.slce" resolves to "exts/arc".
    if (refExt.getFileName().toString().endsWith(".slce")) {
      refExt = refExt.getParent();
    }
    return refExt;
  }

  /**
   * Only the id route goes through findExtension, so only an unknown id throws here; a path option
   * is returned as resolved without a lookup.
   */
  @Override
  public Path resolverPath(IUcSdk sdk, ICliOutput feedback) {
    // A path option is resolved as a path, an id gives its extension's folder; with none, the SDK's own directory is used.
    return extensionPath()
        .map(feedback::resolve)
        .or(() -> findExtension(feedback, sdk.framework()).map(ext -> ext.directory().toPath()))
        .orElse(sdk.framework().directory().toPath());

  }
}
