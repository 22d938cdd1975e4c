/*
 * Implements the clone command, which copies one sdk component and every file it references into a
 * destination folder and writes a new .slcc describing the copy. call loads the sdk and resolves
 * the destination, then runClone looks up the target component and hands it to cloneComponent.
 * cloneComponent starts a builder from the original component and stamps it with clone data. It
 * then empties each file-bearing list and refills it with entries whose files have been copied by
 * the transfer helpers. Every copied path keeps its position relative to the framework directory,
 * and the finished component is serialised to YAML and written beside the copied files.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.ILibrary;
import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.LibrarySdk;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.Customisation;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcTemplateFile;
import com.pelnelio.ss.framework.uc.core.api.comp.Overrider;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.meta.SlccWriter;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.internal.api.comp.UcTemplateFile;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.util.UcCliUtils;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

/**
 * Command clones an sdk component and its referenced files into a given directory.
 */
@Command(name = "clone", description =
    "Clones sdk components for developers who wish to use a component in a slightly modified form. "
    + "Takes care of ensuring all referenced files and other data is copied so that the cloned components are truly self-contained. "
    + "To use the resulting clone, place it in a new sdk extension.")
public class UcCliClone implements Callable<Integer> {

  /**
   * Picocli fills these mixins from the shared options: cliConfig shapes the output session,
   * sdkBase and ptcSdkBase locate and load the sdk, ifExt narrows the component search, and force
   * supplies the force flag read in call.
   */
  @Mixin
  private BaseOptions cliConfig;
  @Mixin
  private CliSdk sdkBase;
  @Mixin
  private CliSlcSdk ptcSdkBase;
  @Mixin
  private CliExtensionMixin ifExt;
  @Mixin
  private CliForce force;
  /**
   * The root command supplies the output session that carries printing, logging and path
   * resolution.
   */
  @ParentCommand
  private CliRoot root;

  /**
   * Required, so picocli rejects the command before call runs if no component id is given.
   */
  @Option(names = { "-t", "--target" }, description =
      "The component to be cloned. Referenced files will be copied along with the .slcc, and the project search paths will be updated and saved. "
          + "Clone data is automatically added based on the current system's date.", required = true, paramLabel = "TARGET_COMPONENT_ID")
  private String target;

  /**
   * May be left unset; call hands the raw value to feedback.resolve, which produces the folder
   * that receives the clone.
   */
  @Option(names = { "-d", "--destination" }, description =
      "The location that the component will be cloned into. The component's slcc and directly required files will be cloned to this location.")
  private String destination;

  /**
   * When absent, setAuthor is skipped and the builder keeps the author it was created with.
   */
  @Option(names = { "-a", "--author" }, description = "The author of this cloned component. A simple string naming the author(s).", paramLabel = "AUTHOR_NAME")
  private String author;

  @Override
  public Integer call() {
    final ICliOutput feedback = root.feedback(cliConfig);
    // Sdk warnings are suppressed for this load; an empty result aborts the command with
    // SdkRequiredException.
    IUcSdk sdk = ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
        .orElseThrow(SdkRequiredException::new);
    boolean forceOperations = force.forceOperations();

    // The int returned by runClone becomes the exit code: 0 on success and -1 on any handled
    // failure.
    return runClone(sdk, feedback.resolve(destination), feedback, forceOperations);
  }

  /**
   * Invoked by {@link #call} once the sdk has been parsed.
   */
  public int runClone(final IUcSdk sdk, final Path finalCloneFolder, final ICliOutput feedback, final boolean force) {
    // The target id is searched within the sdk, narrowed by the extension mixin; a match is
    // cloned, and no match prints a message and yields -1.
    return UcCliUtils.findComponent(target, ifExt, sdk, null, feedback)
        .map(found -> cloneComponent(
            found.component(), sdk.framework(), found.extId(), author, finalCloneFolder, feedback
        ))
        .orElseGet(() -> {
          feedback.out().println("Could not clone: component " + target + " does not exist.");
          return -1;
        });
  }

  /**
   * Returns 0 once the .slcc is written, or -1 if the component is already a clone or an I/O step
   * fails; files copied before a failure are left in place.
   */
  public static int cloneComponent(
      final IUcComponent component,
      final IUcFramework framework,
      final IUcSdkExtensionId extId,
      final String author,
      final Path finalCloneFolder,
      final ICliOutput feedback
  ) {
    // A component that has no customisation counts as not a clone; one whose customisation carries
    // clone info is refused, so a clone is never cloned again.
    final boolean alreadyClone = component.customisation().map(custom -> custom.cloneInfo().isPresent()).orElse(false);
    if (alreadyClone) {
      feedback.out().println("Requested component " + component.id() + " already is a clone. Aborting.");
      return -1;
    }

    //clone the non-file related data
    try {
      // createDirectories also creates any missing parent folders of the destination.
      if (!Files.exists(finalCloneFolder)) {
        Files.createDirectories(finalCloneFolder);
      }

      // The builder starts from the original component, so fields that are not cleared and
      // refilled below carry over unchanged.
      final UcComponent.Builder clonedComponent = UcComponent.builder(component);
      final SdkSemanticVersion frameworkVersion = framework.semVersion();
      final UcSdkReference sdkRef = UcSdkReference.createWithSemver(framework.name(), frameworkVersion);
      // The clone info records the framework name and semantic version, the source component id,
      // its extension and the current time on the system default clock.
      final Customisation.CloneInfo cloneInfo = Customisation.CloneInfo.cloneNow(
          sdkRef, component.id(), extId, Clock.systemDefaultZone()
      );
      clonedComponent.setCloneData(cloneInfo);
      if (author != null) {
        clonedComponent.setAuthor(author);
      }
      // The clone's id is taken from the clone info, and the same id names the .slcc file below.
      clonedComponent.setId(cloneInfo.sourceComponentId());

      // Every copied file is placed by relativizing its path against this directory, so referenced
      // files are expected to lie beneath it.
      final Path commonRoot = framework.directory().toPath();

      //clone the file related data
      // source files
      clonedComponent.clearSourcePaths();
      // Each conditional entry goes through its own map, so only the wrapped file is swapped for
      // its copy before being added back.
      component.sourceFiles().stream()
          .map(cond -> cond.map(file -> transferSourceFile(file, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addSourcePaths);
      // config files
      clonedComponent.clearConfigFiles();
      // Config files are nested one level deeper: a conditional holds an overrideable wrapper that
      // holds the file, and transferConfigFile yields a builder, which is what gets added.
      component.configFiles().stream()
          .map(cond -> cond.map(over -> over.map(file -> transferConfigFile(file, commonRoot, finalCloneFolder, feedback))))
          .forEach(clonedComponent::addOverrideableConfigFile);
      clonedComponent.clearOverriderConfigFiles();
      // Overrider entries are copied the same way, but their config builders are built immediately
      // inside transferOverrider.
      component.overriderConfigFiles().stream()
          .map(cond -> cond.map(file -> transferOverrider(file, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addOverriderConfigFile);
      // include paths
      clonedComponent.clearIncludePaths();
      // Each include is rebuilt with its header files copied and its directory path remapped into
      // the clone folder.
      component.includePaths().stream()
          .map(cond -> cond.map(include -> transferInclude(include, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addIncludePath);
      // validation scripts
      clonedComponent.clearValidationScripts();
      component.validationScripts().stream()
          .map(cond -> cond.map(script -> transferScript(script, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addValidationScript);
      // validation libraries
      clonedComponent.clearValidationLibraries();
      // Validation libraries are script files too, so they reuse transferScript.
      component.validationLibraries().stream()
          .map(cond -> cond.map(library -> transferScript(library, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addValidationLibrary);
      // template files
      clonedComponent.clearTemplateFiles();
      // The template file is copied first, then wrapped in a new template that keeps the original
      // exported flag.
      component.templates().stream()
          .map(cond -> cond.map(template -> transferTemplate(transferFile(template.templateFile(), commonRoot, finalCloneFolder, feedback), template)))
          .forEach(clonedComponent::addTemplateFile);
      // libraries
      clonedComponent.clearLibraries();
      // System libraries are kept as they are; sdk libraries get their file copied. Any other
      // library type throws out of this stream.
      component.libraries().stream()
          .map(cond -> cond.map(library -> transferLibrary(library, commonRoot, finalCloneFolder, feedback)))
          .forEach(clonedComponent::addLibrary);

      // For example, id foo from an extension named bar gives foo_from_bar.slcc; with no source
      // extension it is just foo.slcc.
      final String filename = cloneInfo.sourceComponentId()
          + cloneInfo.sourceExtension().map(ref -> "_from_" + ref.name()).orElse("");
      Path slccWriteout = finalCloneFolder.resolve(filename + ".slcc");

      //write out the fully prepared component
      final IUcComponent theFinalClone = clonedComponent.build();

      // The YAML model is built relative to the clone folder, which is where the copied files were
      // placed.
      final Map<String, Object> cloneYaml = SlccWriter.convertToYamlModel(theFinalClone, finalCloneFolder);

      StringWriter sw = new StringWriter();
      // Serialising into memory first means the .slcc file is only created after the whole
      // component has been written out without error.
      UcFactory.yamlWriter().writeMap(cloneYaml, new PrintWriter(sw), IUcBackingStore.SLCC);

      // createFile throws FileAlreadyExistsException if a clone .slcc already exists here; that is
      // an IOException, so the catch below reports it and returns -1.
      Files.createFile(slccWriteout);
      Files.writeString(slccWriteout, sw.toString());
      feedback.out().println("Cloning Successful: cloned as " + theFinalClone.id() + " into " + finalCloneFolder.toAbsolutePath().toString());
      return 0;
    } catch (IOException | UncheckedIOException e) {
      // Only I/O failures are handled here, including a failed file copy. The RuntimeException
      // from transferLibrary passes through.
      feedback.unifiedLogger().userError("Failed to clone component " + e.getMessage() + ": see log for details", e);
      return -1;
    }
  }

  /**
   * Only the path changes; the exported flag of the original template is carried over.
   */
  private static IUcTemplateFile transferTemplate(Path newPath, IUcTemplateFile oldTemplate) {
    return new UcTemplateFile(newPath, oldTemplate.isExported());
  }

  /**
   * Copies one file to the same relative spot under customsHome and returns the new path, which is
   * returned even when the copy was skipped because a file already existed.
   */
  private static Path transferFile(
      final Path original,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    // Example: commonRoot /sdk, original /sdk/platform/a/b.c and customsHome /out give
    // sdkFolderTree platform/a and newFile /out/platform/a/b.c.
    final Path sdkFolderTree = commonRoot.relativize(original.getParent());
    final Path newHome = customsHome.resolve(sdkFolderTree);
    final Path newFile = newHome.resolve(original.getFileName());

    try {
      Files.createDirectories(newHome);
      // Files.copy does not replace an existing target. An existing target file is only logged and
      // still referenced by the clone; any other I/O failure aborts the clone.
      Files.copy(original, newFile);
    } catch (IOException e) {
      // An existing target that is not a regular file, such as a directory, or any other I/O error
      // is rethrown unchecked and caught by cloneComponent.
      if (!(e instanceof FileAlreadyExistsException && Files.isRegularFile(newFile))) {
        throw new UncheckedIOException(e.getMessage(), e);
      }
      feedback.unifiedLogger().userError("Could not create directories for cloning file " + original + " to " + newHome + " because " + e.getMessage(), e);
    }

    return newFile;
  }

  /**
   * Returns system libraries untouched and rebuilds sdk libraries around a copied file; any other
   * library type makes it throw.
   */
  private static ILibrary transferLibrary(
      final ILibrary library,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    if (library.isSystem()) {
      return library;
    } else if (library instanceof LibrarySdk) {
      final LibrarySdk sdkLib = (LibrarySdk) library;
      // The resolved library file is copied like a source file and wrapped in a new LibrarySdk.
      return new LibrarySdk(transferSourceFile(sdkLib.resolvedLibrary(), commonRoot, customsHome, feedback));
    } else {
      throw new RuntimeException("Clone failure due to missing instanceof check for new library type " + library.getClass().getCanonicalName());
    }
  }

  private static ValidationScript transferScript(
      final ValidationScript script,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    // The script file is copied and a new script is made from the copy under the original name.
    final Path newScript = transferFile(script.script(), commonRoot, customsHome, feedback);
    return ValidationScript.fromNamedFile(newScript, script.name());
  }

  private static ResolvedInclude transferInclude(
      final ResolvedInclude include,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    final ImmutableList.Builder<IConditional<SourceFile>> headerFiles = new ImmutableList.Builder<>();

    // Header files with no physical location are dropped from the clone rather than copied.
    include.headerFiles().filter(cond -> cond.data().physicalFile().isPresent())
        .map(cond -> cond.map(file -> transferSourceFile(file, commonRoot, customsHome, feedback)))
        .forEach(headerFiles::add);
    // The include directory is only remapped by the same relativization; the directory itself is
    // not copied here.
    final Path newIncludeDirectory = customsHome.resolve(commonRoot.relativize(include.includeDirectory()));
    return new ResolvedInclude(headerFiles.build(), newIncludeDirectory);
  }

  private static SourceFile transferSourceFile(SourceFile source, Path commonRoot, Path customsHome, ICliOutput feedback) {
    // With assertions disabled, an absent physical file makes the get below throw
    // NoSuchElementException, which cloneComponent does not catch.
    assert source.physicalFile().isPresent() : "Component sources should have physical locations resolved";
    final Path original = source.physicalFile().get();
    final Path newFile = transferFile(original, commonRoot, customsHome, feedback);
    // The new source is named after the copied file's name and keeps the original category.
    return SourceFile.from(newFile.getFileName().toString(), source.category(), newFile);
  }

  private static ConfigFile.Builder transferConfigFile(
      final ConfigFile config,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    final Path original = config.sourceFile();
    final Path newFile = transferFile(original, commonRoot, customsHome, feedback);

    // The builder keeps every other setting of the original config, pointing its parent at the
    // copy's folder and keeping the original config file name.
    return ConfigFile.builder(config)
        .setParent(newFile.getParent())
        .setFileName(config.configFileName());
  }

  private static Overrider<ConfigFile> transferOverrider(
      final Overrider<ConfigFile> over,
      final Path commonRoot,
      final Path customsHome,
      final ICliOutput feedback
  ) {
    // The overrider's config file is copied and built in place, so the overrider wraps a finished
    // ConfigFile.
    return over.map(file -> transferConfigFile(file, commonRoot, customsHome, feedback).build());
  }
}
