/*
 * Builds or refreshes a demo-only SDK folder from a loaded SDK descriptor and from protocol
 * descriptors. The SDK descriptor is optional when the folder already holds a .properties
 * descriptor. Each descriptor's asset-based demos are gathered into a container keyed by its
 * output ".demos" file, and readme, image and key files are copied alongside. Demo files named in
 * the old descriptor are seeded as empty, unclaimed containers, so each one is rewritten with this
 * run's demos or deleted if none arrive. Last, the .properties descriptor is rewritten with the
 * surviving demo files, SDK demos listed before protocol demos.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.preferences.PropertyReference;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.platform.api.content.core.asset.AssetUtilities;
import com.pelnelio.ss.platform.api.demos.core.DemoModelUtils;
import com.pelnelio.ss.platform.api.demos.core.DemoProperties;
import com.pelnelio.ss.platform.api.demos.core.IDemoDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.DescriptorUtils;
import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.property.CoreProperties;
import com.pelnelio.ss.platform.api.descriptor.core.registry.RegistryUtils;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;
import com.pelnelio.ss.platform.api.rcp.core.IPathUtils;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDKProperties;
import com.pelnelio.ss.platform.api.sdk.core.protocol.IProtocolDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.Protocol;
import com.pelnelio.ss.platform.api.sdk.core.protocol.ProtocolProperties;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

import picocli.CommandLine;

/**
 * Generate the Demos-Only SDK from all available protocols + given SDK
 *
 * @see SDKProperties
 * @see Protocol
 * @see ProtocolProperties
 */
@CommandLine.Command(name = "demo-sdk", hidden = true, description = "Generate the Demos-Only SDK layout from a released Pelnelio SDK")
public final class UcCliGenerateDemoSdk implements Callable<Integer> {

  private static final String DEMO_SDK_ID = "com.pelnelio.sdk.demo_sdk";
  private static final String DEMO_SDK_LABEL = "Simplicity Demos";
  private static final String DEMO_SDK_DESCRIPTION = "SDK that provides demos from the latest Silicon Labs SDK release";
  private static final String DEMO_SDK_PART_COMPAT = "mcu.arm.*";
  private static final String DEMO_SDK_BOARD_COMPAT = ".*";
  /**
   * Property in the output descriptor listing demo files relative to the output folder; it is read
   * at start to seed the container map and rewritten at the end.
   */
  private static final String DEMO_FILES_KEY = "prop.file.demosFile";
  private static final String CONNECTIVITY_FIRMWARE_KEY = "prop.file.connectivityFirmwareFolders";
  /**
   * The %s receives a protocol version cut to major.minor.micro; see
   * createConnectivityFirmwareProperty.
   */
  private static final String CONNECTIVITY_FIRMWARE_ASSET_VALUE = "asset://extension.wiseconnect_%s/connectivity_firmware";

  @CommandLine.Mixin
  private BaseOptions cliConfig;

  @CommandLine.Option(names = {"-d", "--destination"},
      required = true,
      description = "The location to generate the SDK into. If a demo sdk already exists, then the demos files will be merged."
  )
  private String destination;

  /**
   * Defaults to an empty list, so no extension protocols are loaded when the option is absent.
   */
  @CommandLine.Option(names = {"-e", "--extension-paths"}, description = "Paths to any extensions that should be ")
  private List<String> extensions = List.of();

  @CommandLine.ParentCommand
  private CliRoot root;

  @CommandLine.Mixin
  public CliSdk sdkBase;

  @Override
  public Integer call() throws Exception {
    ICliOutput feedback = root.feedback(cliConfig);

    // Setup
    Path outputFolder = feedback.resolve(destination);
    // Only the last path segment may be missing; its parent must already be a directory, and error
    // code -8 is used otherwise.
    if (!outputFolder.getParent().toFile().isDirectory()) {
      throw new UcException("Destination folder should exist at " + destination, -8);
    }
    Files.createDirectories(outputFolder);

    // Load Sdk + Protocols to gather demo info
    Optional<ISDKDescriptor> sdkOpt = sdkBase.loadSdkDescriptor(feedback).flatMap(SdkDescriptorWithPath::sdkDescriptor);
    // A given SDK path that yields no descriptor is an error; with no path at all, the run can
    // still proceed from an existing descriptor.
    if (sdkOpt.isEmpty() && TextUtils.hasContent(sdkBase.sdkPath())) {
      throw new SdkRequiredException();
    }
    Collection<IProtocolDescriptor> protocols = loadProtocols(sdkOpt, feedback);

    // Load old sdk properties and demo files
    File sdkDefinitionFile = outputFolder.resolve(".properties").toFile();
    Properties demoSdkProperties = sdkDefinitionFile.isFile() ? FileUtils.readProperties(sdkDefinitionFile) : new Properties();
    // Without an SDK and without a previous descriptor there is nothing to base the demo SDK on.
    if (!sdkDefinitionFile.isFile() && sdkOpt.isEmpty()) {
      throw new SdkRequiredException();
    }
    Collection<IPath> existingDemoFiles = SDKProperties.DEMOS_FILES.type().convert(demoSdkProperties.getProperty(DEMO_FILES_KEY));
    // Each previously listed file gets an empty container with a null sdk, which merge later
    // replaces when a descriptor claims that file.
    Map<File, SdkDemoContainer> demoFiles = existingDemoFiles.stream()
        .map(IPath::toString)
        .map(outputFolder::resolve)
        .collect(Collectors.toMap(Path::toFile, SdkDemoContainer::new));

    // Set data in new sdk descriptor
    demoSdkProperties.put("id", DEMO_SDK_ID);
    // Without a loaded SDK, the version already stored in the old descriptor is kept.
    sdkOpt.ifPresent(sdk -> demoSdkProperties.put("version", sdk.getVersionLabel()));
    demoSdkProperties.put("label", DEMO_SDK_LABEL);
    demoSdkProperties.put("description", DEMO_SDK_DESCRIPTION);
    demoSdkProperties.put("prop.partCompatibility", DEMO_SDK_PART_COMPAT);
    demoSdkProperties.put("prop.boardCompatibility", DEMO_SDK_BOARD_COMPAT);

    printHeader(feedback, "~~~~~ Generating Demos SDK Content ~~~~~");
    println(feedback, "SDK File: ", sdkDefinitionFile.getAbsolutePath());
    // SDK demos are injected first, and the connectivity firmware property is only rebuilt when an
    // SDK is loaded.
    sdkOpt.ifPresent(sdk -> {
      injectDemos(feedback, outputFolder, sdk, demoFiles);
      injectProperties(feedback, demoSdkProperties, protocols);
    });
    for (var protocol : protocols) {
      injectDemos(feedback, outputFolder, protocol, demoFiles);
    }
    // writeDemos drops empty containers, deleting their files. Sorting puts SDK containers before
    // protocol ones, and status is printed in that order.
    List<IPath> demoPaths = demoFiles.values().stream()
        .map(this::writeDemos)
        .flatMap(Optional::stream)
        .sorted()
        .peek(c -> c.printStatus(feedback))
        .map(SdkDemoContainer::demoPath)
        .toList();

    // Write Sdk Descriptor
    demoSdkProperties.put(DEMO_FILES_KEY, SDKProperties.DEMOS_FILES.type().stringize(demoPaths));
    // createNewFile does nothing if the file exists; writeProperties then replaces its content.
    sdkDefinitionFile.createNewFile();
    FileUtils.writeProperties(demoSdkProperties, sdkDefinitionFile);
    return 0;
  }

  private Collection<IProtocolDescriptor> loadProtocols(Optional<ISDKDescriptor> sdkOpt, ICliOutput feedback) {
    // A LinkedHashSet keeps SDK protocols ahead of extension protocols and skips an extension
    // protocol equal to one already added.
    Collection<IProtocolDescriptor> protocols = new LinkedHashSet<>();

    ISDKDescriptor sdk = sdkOpt.orElse(null);
    if (sdk != null) {
      // Only protocols registered for the SDK whose install path lies outside the SDK's own demo
      // area are kept.
      Stream.of(Protocol.registry().getForSDK(sdk))
          .filter(p -> isExternalProtocol(sdk, p))
          .forEachOrdered(protocols::add);
    }

    for (String extension : extensions) {
      Path extFile = feedback.resolve(extension);
      IProtocolDescriptor[] protos = RegistryUtils.detectInDirectory(Protocol.registry(), extFile.toFile(), false, null);
      // A listed extension path with no detectable protocol aborts the whole command with code -8.
      if (protos.length == 0) {
        throw new UcException("Extension cannot be loaded from " + extFile, -8);
      }
      protocols.addAll(Arrays.asList(protos));
    }
    return protocols;
  }

  private boolean isExternalProtocol(ISDKDescriptor sdk, IProtocolDescriptor proto) {
    // A protocol with no install path is excluded. If the SDK itself has no install path,
    // belongsToDescriptor accepts every file, so no SDK protocol is kept.
    return DescriptorUtils.getInstallPath(proto).map(IPath::toFile).filter(p -> !belongsToDescriptor(sdk, p)).isPresent();
  }

  private void injectDemos(ICliOutput feedback, Path outputFolder, IVersionedDescriptor sdk, Map<File, SdkDemoContainer> demoFiles) {
    // Takes the descriptor's listed demo files that exist and belong to it, loads their demos,
    // drops non-asset demos, and copies each demo's extra files into the output folder.
    List<IDemoDescriptor> demos = sdk.getProperty(SDKProperties.DEMOS_FILES).stream()
        .map(IPath::toFile)
        .filter(File::isFile)
        .filter(f -> belongsToDescriptor(sdk, f))
        .flatMap(this::loadDemos)
        .filter(d -> warnNonAssetDemo(feedback, d.demo))
        .map(d -> handleExtraFiles(feedback, outputFolder, d))
        .map(DemoModel::demo)
        .toList();
    // For example, "com.pelnelio.sdk.stack.foo-bar" becomes "foo_bar.demos" in the output folder.
    File demoFile = outputFolder.resolve(labelToName(sdk.getUnversionedId())).toFile();
    // merge binds the container to the first descriptor that claims the file; a later descriptor
    // mapping to the same name only adds demos.
    SdkDemoContainer container = demoFiles.compute(demoFile, (f, c) -> SdkDemoContainer.merge(f, sdk, c));
    // Demos are stored in a LinkedHashSet, so equal descriptors are not duplicated and insertion
    // order is kept.
    container.demos().addAll(demos);
  }

  private String createConnectivityFirmwareProperty(IProtocolDescriptor protocol) {
    // For example, version 4.2.1 with a qualifier yields "4.2.1" in the asset URI; a null version
    // gives an empty string.
    Version v = protocol.getVersion();
    if (v != null) {
      return String.format(CONNECTIVITY_FIRMWARE_ASSET_VALUE, new Version(v.getMajor(), v.getMinor(), v.getMicro()));
    }
    return "";
  }

  private void injectProperties(ICliOutput feedback, Properties properties, Collection<IProtocolDescriptor> protocols) {
    List<String> allProps = new ArrayList<>();
    for (IProtocolDescriptor protocol : protocols) {
      Collection<URI> props = protocol.getProperty(ProtocolProperties.CONNECTIVITY_FIRMWARE);
      if (props != null) {
        // Asset URIs are kept as given; any other URI is replaced by the versioned asset path
        // built from the protocol.
        allProps.addAll(props.stream()
            .map(u -> u.toString().startsWith("asset://") ? u.toString() : createConnectivityFirmwareProperty(protocol))
            .toList());
      }
    }

    // When no protocol supplies firmware folders, any value left from the old descriptor stays
    // unchanged.
    if (!allProps.isEmpty()) {
      properties.put(CONNECTIVITY_FIRMWARE_KEY, String.join(" ", allProps));
    }
  }

  // WRITE DEMO FILES --------------------------------------------

  private Optional<SdkDemoContainer> writeDemos(SdkDemoContainer container) {
    Collection<IDemoDescriptor> demos = container.demos();
    File demoFile = container.demoFile();
    // An empty container removes its stale file and is left out of the descriptor's demo list.
    if (demos.isEmpty()) {
      if (demoFile.isFile()) {
        demoFile.delete();
      }
      return Optional.empty();
    }
    try {
      DemoModelUtils.saveDescriptorsToFile(demoFile, demos);
    } catch (IOException e) {
      // A write failure aborts the whole command instead of skipping the file.
      throw new UcException("Failed to write demo file: " + demoFile.toString(), e);
    }
    return Optional.of(container);
  }

  // DEMO FILE LOADING AND WORKING -------------------------------

  private boolean belongsToDescriptor(IVersionedDescriptor desc, File demoFile) {
    // Protocol demo files are always accepted; only SDK files are checked against the install
    // layout.
    if (desc instanceof IProtocolDescriptor) {
      return true;
    }

    Path sdkInstallPath = DescriptorUtils.getInstallPath(desc).map(p -> p.toFile().toPath()).orElse(null);
    if (sdkInstallPath == null) {
      return true;
    }
    Path demoPath = demoFile.toPath().normalize();
    // For example, with install path /sdk, /sdk/app/x.demos is accepted, while /other/x.demos is
    // rejected here.
    if (!demoPath.startsWith(sdkInstallPath)) {
      return false;
    }

    Path extensionFolder = sdkInstallPath.resolve("extension").normalize();
    // Files under /sdk/extension are rejected, leaving extension demos to come from their own
    // protocols.
    if (demoPath.startsWith(extensionFolder)) {
      return false;
    }

    return true;
  }

  private Stream<DemoModel> loadDemos(File file) {
    // Each demo is paired with its source file so relative paths inside it can be resolved against
    // that file's folder.
    return DemoModelUtils.createDescriptorsFromFile(file).stream()
        .map(d -> new DemoModel(d, file));
  }

  private boolean warnNonAssetDemo(ICliOutput feedback, IDemoDescriptor demo) {
    String demoLoc = demo.getPropertyAccess().getValueString(DemoProperties.IMAGE_FILE);
    // A demo whose image is not an asset: URI is reported and filtered out of the output.
    if (!demoLoc.startsWith("asset:")) {
      String demoInstall = demo.getPropertyAccess().getValueString(CoreProperties.INSTALLATION_PATH);
      feedback.unifiedLogger().userWarning("Non asset demo " + demo.getLabel() + " found at " + demoInstall, null);
      return false;
    }
    return true;
  }

  // COPY DEMO CONTENT ---------------------------------------------

  private DemoModel handleExtraFiles(ICliOutput feedback, Path outputFolder, DemoModel demo) {
    // Copies the readmes, then the encryption and signing key files; the model is returned
    // unchanged so this fits in a stream map step.
    updateReadme(feedback, outputFolder, demo);
    copyPropertyFile(feedback, outputFolder, demo, DemoProperties.ENCRYPTION_KEY);
    copyPropertyFile(feedback, outputFolder, demo, DemoProperties.SIGNING_KEY);
    return demo;
  }

  private void updateReadmeImages(ICliOutput feedback, Path readmeOutputFolder, Path readmeFolder, String subFolder) {
    Path imageFolder = readmeFolder.resolve(subFolder);
    // A missing subfolder is skipped, and a copy failure is reported without stopping the command.
    if (Files.isDirectory(imageFolder)) {
      try {
        FileUtils.copyTree(imageFolder.toFile(), readmeOutputFolder.resolve(subFolder).toFile(), null);
      } catch (IOException e) {
        feedback.err().println("Failed to copy readme images from " + imageFolder);
        feedback.unifiedLogger().internalError("Failed to copy readme images from " + imageFolder, e);
      }
    }
  }

  private DemoModel updateReadme(ICliOutput feedback, Path outputFolder, DemoModel demo) {
    String readmeProp = demo.demo.getPropertyAccess().getValueString(CoreProperties.README_FILES);
    // The readme property is parsed as a string list, so one demo can name several readmes.
    Collection<String> readmeFiles = CoreTypes.STRING_LIST.convert(readmeProp);

    for (String readme : readmeFiles) {
      // The returned path is the source readme, and it is empty if the readme is an asset,
      // missing, or already present in the output. Images are therefore only copied the first time
      // a readme is copied.
      Path readmeFile = copyPropertyFile(feedback, outputFolder, readme, demo).orElse(null);
      if (readmeFile == null) {
        continue; // Could be null if encountered asset uri, file could not be found or was not copied
      }

      Path readmeFolder = readmeFile.getParent();
      // Images go beside the output readme, at the same relative location the readme has in the
      // source.
      Path readmeOutputFolder = outputFolder.resolve(readme).getParent();
      Stream.of(readmeFolder.toFile().listFiles())
          .filter(f -> f.getName().endsWith(".png"))
          .forEach(p -> copyFile(feedback, p.toPath(), readmeOutputFolder.resolve(p.getName())));
      updateReadmeImages(feedback, readmeOutputFolder, readmeFolder, "image");
      updateReadmeImages(feedback, readmeOutputFolder, readmeFolder, "resources/readme");
    }

    return demo;
  }

  private void copyPropertyFile(ICliOutput feedback, Path outputFolder, DemoModel demo, PropertyReference<?> prop) {
    String file = demo.demo.getPropertyAccess().getValueString(prop);
    // An unset property means the demo has no such file, so nothing is copied.
    if (TextUtils.isEmpty(file)) {
      return;
    }
    copyPropertyFile(feedback, outputFolder, file, demo);
  }

  private Optional<Path> copyPropertyFile(ICliOutput feedback, Path outputFolder, String fileStr, DemoModel demo) {
    if (AssetUtilities.isAssetURI(fileStr)) {
      return Optional.empty();
    }

    // Relative paths are resolved against the folder of the demos file the demo was read from.
    Path realFile = new File(demo.root.getParent(), fileStr).toPath();
    if (!Files.isRegularFile(realFile)) {
      feedback.err().println("Missing data file " + realFile);
      return Optional.empty();
    }

    // The output keeps the same relative path under the output folder.
    Path outputFile = outputFolder.resolve(fileStr);
    if (copyFile(feedback, realFile, outputFile)) {
      return Optional.of(realFile);
    }
    return Optional.empty();
  }

  private boolean copyFile(ICliOutput feedback, Path toCopy, Path outputFile) {
    // An existing output file is never overwritten, so the first demo to copy a shared file wins.
    if (Files.isRegularFile(outputFile)) {
      return false;
    }
    try {
      Files.createDirectories(outputFile.getParent());
      Files.copy(toCopy, outputFile);
      return true;
    } catch (IOException e) {
      feedback.err().println("Failed to copy readme content from " + toCopy);
      return false;
    }
  }

  // UTILITY METHODS ---------------------------------------------

  private String labelToName(String label) {
    // Strips the known id prefixes, then replaces each non-word character, so
    // "uc.extension.foo.bar" becomes "foo_bar.demos".
    String baseId =
        label
            .replace("com.pelnelio.sdk.stack.", "")
            .replace("com.pelnelio.sdk.", "")
            .replace("uc.extension.", "")
            .replaceAll("\\W", "_");
    return baseId + ".demos";
  }

  private void printHeader(ICliOutput feedback, String header) {
    CliSessionData session = feedback.session();
    feedback.out().println(session.colourIfNeeded(header, CliColour.GREEN));
  }

  /**
   * Static so the nested record can print through it too.
   */
  private static void println(ICliOutput feedback, String label, String info) {
    CliSessionData session = feedback.session();
    String output = new StringBuilder(session.colourIfNeeded(label, CliColour.YELLOW))
        .append(info)
        .toString();
    feedback.out().println(output);
  }

  // INTERNAL TYPES ---------------------------------------------------------------------------------------------------

  private static record SdkDemoContainer(IVersionedDescriptor sdk, File demoFile, Collection<IDemoDescriptor> demos, IPath demoPath)
      implements Comparable<SdkDemoContainer> {

    /**
     * Used for files listed in the old descriptor; the null sdk marks the container as not yet
     * claimed.
     */
    public SdkDemoContainer(Path demoFile) {
      this(demoFile.toFile(), null);
    }

    public SdkDemoContainer(File demoFile, IVersionedDescriptor sdk) {
      // demoPath holds only the file name, since every demos file is written directly into the
      // output folder.
      this(sdk, demoFile, new LinkedHashSet<>(), IPathUtils.create(demoFile.getName()));
    }

    public void printStatus(ICliOutput feedback) {
      String message = "SDK Demos File: ";
      // Protocol files are labelled with the protocol's label; SDK files use a generic label.
      if (sdk instanceof IProtocolDescriptor) {
        message = sdk.getLabel() + " Demos File: ";
      }
      println(feedback, message, demoFile.getAbsolutePath());
    }

    /**
     * A missing container is created. An unclaimed one is replaced by one bound to sdk, carrying
     * over its demos. A claimed one is returned unchanged.
     */
    public static SdkDemoContainer merge(File demoFile, IVersionedDescriptor sdk, SdkDemoContainer oldContainer) {
      if (oldContainer == null) {
        return new SdkDemoContainer(demoFile, sdk);
      }
      SdkDemoContainer container = oldContainer;
      if (oldContainer.sdk == null) {
        container = new SdkDemoContainer(demoFile, sdk);
        container.demos.addAll(oldContainer.demos);
      }
      return container;
    }

    @Override
    public int compareTo(SdkDemoContainer o) {
      // Containers without a protocol sort first; within each group, containers are ordered by
      // file.
      if (sdk instanceof IProtocolDescriptor) {
        return o.sdk instanceof IProtocolDescriptor ? demoFile.compareTo(o.demoFile) : 1;
      }
      if (o.sdk instanceof IProtocolDescriptor) {
        return -1;
      }
      return demoFile.compareTo(o.demoFile);
    }
  }

  /**
   * root is the demos file the descriptor was read from, and its parent is the base for relative
   * data files.
   */
  private static record DemoModel(IDemoDescriptor demo, File root) {
  }
}
