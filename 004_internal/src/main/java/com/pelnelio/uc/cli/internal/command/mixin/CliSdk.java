package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.api.sdk.UcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.ss.framework.uc.core.api.log.UcLogging;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SdkParser;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.ss.framework.uc.internal.api.trace.SlcTelemetryUtils;
import com.pelnelio.ss.platform.api.descriptor.core.DescriptorUtils;
import com.pelnelio.ss.platform.api.descriptor.core.registry.RegistryUtils;
import com.pelnelio.ss.platform.api.descriptor.core.trust.DescriptorTrustUtils;
import com.pelnelio.ss.platform.api.descriptor.core.trust.IDescriptorTrustHandler;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.ss.platform.api.sdk.core.protocol.IProtocolDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.Protocol;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;

import picocli.CommandLine;
import picocli.CommandLine.Option;

/**
 * This mixin supports commands that either explicitly depends on an SDK for their operation or support CLI parameters that are meaningless or non-operational without an SDK defined.
 * If you do not have all of these fields available on your command but need SDK related services, use {@link CliSlcSdk} instead, which provides a simple base for how to locate and manage sdks.
 */
public class CliSdk {

	/**
	 * Keep these in step with the names of the --sdk option below.
	 */
	public static final ImmutableList<String> SDK_NAMES = ImmutableList.of("-s", "--sdk");
	@Option(names = {"-s", "--sdk"}, paramLabel = "SDK_PATH",
			description = "Location of either sdk folder containing the .slcs file, or the file itself. This is only required if no default sdk is set "
					+ "-- use 'slc configuration -s SDK_PATH' to set it once for all future cli usages, or supply this method manually. "
					+ "If an sdk is supplied here and one is configured as default, the supplied one takes precedence.")
	private String sdkPath;

	@Option(names = {"--sdk-extensions"}, paramLabel = "EXTENSION_PATH_LIST", split = ",",
			description = "Accepts a comma separated list of extension paths to be used in totality for the duration of this command, if the command requires it. "
					+ "This list supercedes anything defined in the .slcp if a project is provided -- this list will NOT combine with the .slcp's own list. "
					+ "In other words, once this argument is used, SLC will not use ANY .slcp metadata in the sdk_extension field for determining the current extension list, only this argument. "
					+ "The only exception is 'upgrade', where that information will be used to determine the last set of extensions a project was generated with. ")
	private List<String> extensionPaths;

	@Option(names = {"--sdk-package-path"}, paramLabel = "SDK_TOTALITY_LIST", split = ",",
			description = "Accepts a comma separated list of paths that are interpreted automatically as either SDK Extensions or the SDK itself, allowing tools that see the SDK and its extensions as a more complex unit to better integrate with SLC. "
					+ "If this is defined, neither --sdk-extensions nor --sdk will be accepted, and this option will take total precedence. "
					+ "The operation will require that one and only one path is a real sdk (.slcs) and the rest be extensions. Anything else will produce an error and the command will not complete.")
	private List<String> sdkTotalityPaths;

	private static final String TRUST_TOTALITY_SHORT = "--tt";
	private static final String TRUST_TOTALITY_LONG = "--trust-totality";
	@Option(names = {TRUST_TOTALITY_SHORT, TRUST_TOTALITY_LONG},
			description = "Trusts every sdk and extension in that sdk used for the duration of this command. This command is ONLY intended for CI/CD flows. "
					+ "The recommended flow for most everyone is to trust each sdk and extension directly, as that can trust at a path, id, and version level. Local developers can use the development trust argument. "
					+ "Only CI/CD flows where the sdk contents are already known to be from trusted sources should use this, as this eliminates additional CI/CD script complexity in terms of SLC setup. "
					+ "Be aware that when using --sdk-extensions or --sdk-package-path, whether via SLT Configuration Files or directly, SLC will treat those as explicit opt-ins and `--trust-totality` will be considered honoured by default.")
	private boolean totalTrust;

	private static final String RELOAD_SDK = "--reload-sdk";
	@Option(names = RELOAD_SDK, description = "Reload the SDK from the input location from disk. Users should call this if the SDK has changed on disk and SLC is currently running "
			+ "in Daemon mode. This will also force a refresh of sdk extensions that aren't in the sdk that may have been referred to by past calls to any commands that allow directly setting unrelated "
			+ "extensions on the system to be 'part of the sdk' for the duration of the command")
	private boolean reloadSdk;

	private static final String SDK_INFO = "--sdk-info";
	@Option(names = SDK_INFO, hidden = true, description = "Print the state of the loaded SDK")
	private boolean printSdkInfo;

	private boolean verifyArguments(ICliOutput feedback) {
		// --sdk-package-path must stand alone. Every entry point that loads or locates the SDK
		// checks this first.
		if (sdkTotalityPaths != null && (sdkPath != null || extensionPaths != null)) {
			feedback.err().println("When using --sdk-package-path, neither --sdk nor --sdk-extensions may be specified.");
			return false;
		}
		return true;
	}

	public String sdkPath() {
		// Surrounding whitespace is dropped, and null stays null, so callers can test for "no
		// --sdk given".
		return sdkPath == null ? null : sdkPath.trim();
	}

	/**
	 * Override anything that's been loaded by the CLI, be it in SLT, configured, or via --sdk.
	 * If using --sdk-package-path, this will remove any loaded "sdk object" in favour of the passed in sdk parameter.
	 * @param cliLocalPathSdk the path the SDK now uses, which must be relative to the execution directory.
	 * @param reason The reason it's being passed in. Logs this as information if the value being overridden isn't null.
	 * @param feedback the output to write information to.
	 */
	public void overrideLoadedSdk(String cliLocalPathSdk, String reason, ICliOutput feedback) {
		if (sdkTotalityPaths != null) {
			// The entry that resolves as an SDK (its .slcs or its folder) is removed, and the
			// reason is printed only when something was replaced.
			for (ListIterator<String> iter = sdkTotalityPaths.listIterator(); iter.hasNext();) {
				String next = iter.next();
				if (resolveIfTrueSdkNoException(feedback.resolve(next), feedback).isPresent()) {
					feedback.out().println(reason);
					iter.remove();
					break; // We will only have one sdk...
				}
			}
			// The new SDK is appended unresolved, so it is resolved against the execution
			// directory like the other entries.
			sdkTotalityPaths.add(cliLocalPathSdk);
		} else {
			if (sdkPath != null) {
				feedback.out().println(reason);
			}
			sdkPath = cliLocalPathSdk;
		}
	}

	/**
	 * If a command dynamically discovers an extension and wishes to add it to our extension list for the duration of the command, call this method.
	 * This will make the command (possibly the current sdk, if --sdk-package-path is in use) and extensions available to the SDK. This does NOT attempt to transfer trust.
	 * @param extLocal the local path to the extension, relative to the execution directory.
	 * @param reason the reason this is being added, which is logged.
	 * @param feedback the output for logging.
	 */
	public void addExtensionIf(String extLocal, String reason, ICliOutput feedback) {
		Path extLocalPath = feedback.resolve(extLocal);
		if (sdkTotalityPaths != null) {
			addExtensionIfSdkTotality(extLocalPath, extLocal, reason, feedback);
		} else if (extensionPaths != null) {
			addExtensionIfSdkExtensionsList(extLocalPath, extLocal, reason, feedback);
		} else {
			addExtensionIfCompletelyNew(extLocalPath, extLocal, reason, feedback);
		}
	}

	/**
	 * Duplicates are found by file identity, not by string, so "./ext" and "ext" match. The
	 * unresolved string is what gets stored.
	 */
	private void addExtensionIfSdkTotality(Path extLocalPath, String extLocal, String reason, ICliOutput feedback) {
		for (String ext : sdkTotalityPaths) {
			if (ext.endsWith(".slcs")) {
				// The sdk itself is never compared against the extension
				continue;
			} else if (FileUtils.isSameFile(extLocalPath, feedback.resolve(ext))) {
				// The extension is already in the list!
				return;
			}
		}

		feedback.out().println(reason);
		sdkTotalityPaths.add(extLocal);
	}

	private void addExtensionIfSdkExtensionsList(Path extLocalPath, String extLocal, String reason, ICliOutput feedback) {
		for (String ext : extensionPaths) {
			if (FileUtils.isSameFile(extLocalPath, feedback.resolve(ext))) {
				// The extension is already in the list!
				return;
			}
		}

		feedback.out().println(reason);
		extensionPaths.add(extLocal);
	}

	/**
	 * Creating the list makes isSltEnabled return true. Later calls then take the --sdk-extensions
	 * branch and are deduplicated there.
	 */
	private void addExtensionIfCompletelyNew(Path extLocalPath, String extLocal, String reason, ICliOutput feedback) {
		// Do not convert the path to relative; the user themselves passed in whatever format.
		feedback.out().println(reason);
		feedback.out().println("Neither --sdk-package-path was used, nor were there existing extensions in --sdk-extensions. "
				+ "Be aware that usage of this command requires SLT-style conventions, so if you define extensions in your .slcp file, they will not be considered.");
		// From now on, extensions in the .slcp are no longer considered, since an explicit list
		// replaces them.
		extensionPaths = new ArrayList<>();
		extensionPaths.add(extLocal);
	}

	public Optional<Path> calculatedSdkLocation(ICliOutput feedback) {
		if (!verifyArguments(feedback)) {
			return Optional.empty();
		}

		if (sdkTotalityPaths != null) {
			return Optional.ofNullable(findFromTotality(feedback));
		}

		// Precedence is --sdk-package-path, then --sdk, then the configured default. With none of
		// them set, the result is empty.
		String decidedPath = (sdkPath() == null ? loadPathFromConfig(feedback.config()) : sdkPath());

		if (decidedPath == null) {
			return Optional.empty();
		}
		return Optional.of(feedback.resolve(decidedPath));
	}

	private Optional<Path> resolveIfTrueSdkNoException(Path potential, ICliOutput feedback) {
		try {
			return CliSlcSdk.resolveIfTrueSdk(potential, feedback);
		} catch (IOException e) {
			feedback.unifiedLogger().userError("Error reading location " + potential + " to determine viability as sdk or extension: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Returns the extension locations given via --sdk-package-path or --sdk-extensions; no other source is considered.
	 */
	public ImmutableList<Path> calculatedExtensionLocations(ICliOutput feedback) {
		try {
			if (sdkTotalityPaths != null) {
				ImmutableList.Builder<Path> builder = new ImmutableList.Builder<>();
				for (String pkgPath : sdkTotalityPaths) {
					Path resolvedPkgPath = feedback.resolve(pkgPath);
					// If it's an extension and not a proper SDK, take it
					// If it's an SDK, ignore it -- only treat EXTENSIONS as... extensions.
					CliSlcSdk.resolveIfSlce(resolvedPkgPath, feedback)
							.or(() -> resolveIfTrueSdkNoException(resolvedPkgPath, feedback).isPresent() ? Optional.empty() : Optional.of(resolvedPkgPath))
							.ifPresent(builder::add);
				}
				return builder.build();
			} else {
				return extensionPaths != null
						? extensionPaths.stream().map(feedback::resolve).collect(ImmutableList.toImmutableList())
						: ImmutableList.of();
			}
		} catch (IOException e) {
			feedback.err().println("Could not find extensions due to I/O issue searching: " + e.getMessage());
			feedback.unifiedLogger().userError("See logs for additional information.", e);
		}
		return ImmutableList.of();
	}

	public static Path checkForExtension(Path possible, ICliOutput feedback) {
		Path actualSlce = null;
		// A .slce file is returned as is. For a directory, the first .slce in listing order is
		// taken. Null means none was found or the listing failed.
		if (isSlce(possible)) {
			actualSlce = possible;
		} else if (Files.isDirectory(possible)) {
			try (Stream<Path> files = Files.list(possible)) {
				for (Path file : StreamUtils.iterableOf(files)) {
					if (isSlce(file)) {
						actualSlce = file;
						break;
					}
				}
			} catch (IOException e) {
				feedback.unifiedLogger().userError("Failure to find extension at " + possible + " due to " + e.getMessage(), e);
			}
		}

		return actualSlce != null ? actualSlce.normalize() : null;
	}

	public static boolean isSlce(Path p) {
		// The comparison is case-sensitive, so "EXT.SLCE" is not matched.
		return "slce".equals(FileUtils.getExtension(p.toFile()));
	}

	public static Optional<RequestedSdkExtension> loadSlce(Path slce, IUcFramework existingSearch, ExecutorService pool, ICliOutput feedback) throws IOException {
		Path extParent = slce.getParent();
		IMetaParseEngine smallEngine = UcFactory.parseEngine(pool, 1);
		IMetaSource extParseInput = UcFactory.source(slce);
		Optional<IUcSdkExtensionId> refMaybe = SdkParser
				.parseFrameworkId(smallEngine, extParseInput, true, feedback.unifiedLogger());
		if (refMaybe.isEmpty()) {
			feedback.out().println("One of the requested sdk extensions, " + slce + ", could not be parsed for identification and version information.");
			feedback.out().println("Parsing issues encountered: ");
			// Warnings are printed before errors so that the user sees every issue that blocked
			// identification.
			smallEngine.warnings().map(ParseIssue::message).forEach(warn -> feedback.out().println(warn));
			smallEngine.errors().map(ParseIssue::message).forEach(error -> feedback.out().println(error));
			return Optional.empty();
		}

		IUcSdkExtensionId ref = refMaybe.get();
		// A loaded extension is reused only when both its id and its directory match this .slce.
		// The same id at another path is parsed fresh.
		Optional<IUcAdditionalFramework> additionalFrameworkToUse = existingSearch.findSdkExtension(ref)
				.filter(additional -> FileUtils.isSameFile(additional.directory().toPath(), extParent))
				.or(() -> getOrParseExtension(slce, feedback));
		return additionalFrameworkToUse.map(extFrwk -> new RequestedSdkExtension(extFrwk, ref));
	}

	private static Optional<IUcAdditionalFramework> getOrParseExtension(Path slce, ICliOutput feedback) {
		UcFramework.UcFrameworkExtContainer result = UcSdk.extensionManager().frameworkFor(slce);
		// Any parse error rejects the extension, even if a framework object was produced.
		if (result.framework() != null && result.errors().isEmpty()) {
			return Optional.of(result.framework());
		} else {
			feedback.out().println("Errors loading extension from " + slce + ": "
					+ result.errors().stream().map(ParseIssue::message).collect(Collectors.joining(System.lineSeparator())));
			return Optional.empty();
		}
	}

	public boolean isSltEnabled() {
		// True whenever extensions are given explicitly, including after
		// addExtensionIfCompletelyNew has created the list.
		return (extensionPaths != null || sdkTotalityPaths != null);
	}

	private Path findFromTotality(ICliOutput feedback) {
		assert sdkTotalityPaths != null : "Should not be calling helper method without checking null status of variable.";

		Path theSdk = null;
		// Exactly one entry may resolve as an SDK. For example, [sdk.slcs, ext1, other.slcs]
		// reports both SDKs and yields null. One unreadable entry also aborts the whole lookup.
		for (String potential : sdkTotalityPaths) {
			Path loc = feedback.resolve(potential);
			try {
				Optional<Path> foundPotential = CliSlcSdk.resolveIfTrueSdk(loc, feedback);
				if (foundPotential.isEmpty()) {
					continue;
				} else if (theSdk == null) {
					theSdk = foundPotential.get();
				} else {
					// AMBIGUOUS RESULT: More than one SDK is given.
					feedback.err().println("Multiple .slcs files found in --sdk-package-path listing. Only one is allowed: First was " + theSdk + " but also found " + foundPotential.get());
					return null;
				}
			} catch (IOException e) {
				feedback.err().println("Error attempting to find sdk at location " + loc + ". Got: " + e.getMessage());
				feedback.unifiedLogger().userError("Cannot read potential location.", e);
				return null;
			}
		}

		if (theSdk == null) {
			// No result from totality
			feedback.err().println("No sdk provided. Operation cancelled. Remember --sdk is ignored if using --sdk-package-path.");
		}
		return theSdk;
	}

	public Optional<SdkDescriptorWithPath> loadSdkDescriptor(ICliOutput feedback) {
		Path sdkLocation = calculatedSdkLocation(feedback).orElse(null);
		if (sdkLocation == null) {
			return Optional.empty();
		} else {
			return Optional.of(new SdkDescriptorWithPath(sdkLocation, loadSdkDescriptorInternal(sdkLocation).orElse(null)));
		}
	}

	private Optional<ISDKDescriptor> loadSdkDescriptorInternal(Path sdkLocation) {
		assert sdkLocation != null : "Callers should return an empty SdkDescriptorWithPath to make it clear the sdk location is empty vs the descriptor is unavailable.";
		// Detection works on directories, so a .slcs file path is replaced by its folder. When
		// several descriptors are found, only the first is used.
		Path parentSdkLocation = Files.isRegularFile(sdkLocation) ? sdkLocation.getParent() : sdkLocation;
		ISDKDescriptor[] sdks = RegistryUtils.detectInDirectory(SDK.manager(), parentSdkLocation.toFile(), false, new NullProgressMonitor());
		return sdks != null && sdks.length > 0 ? Optional.of(sdks[0]) : Optional.empty();
	}

	public Optional<SdkDescriptorWithPath> loadSdk(ICliOutput feedback) {
		return loadSdk(feedback, true);
	}

	/**
	 * Loads the sdk that raw, not yet parsed arguments name (or the configured default, in the config that --cli-config
	 * names) without forcing a reload, for work that runs before picocli parses the command line. Any problem,
	 * including arguments that do not parse, gives empty.
	 */
	public static Optional<SdkDescriptorWithPath> loadSdk(String[] args, ICliOutput feedback) {
		try {
			PreParsedSdk preParsed = new PreParsedSdk();
			CommandLine cmd = new CommandLine(preParsed);
			cmd.setUnmatchedArgumentsAllowed(true);
			cmd.parseArgs(args);
			ICliOutput sdkFeedback = preParsed.cliConfig.feedback(feedback.session().out(), feedback.session().err(), feedback);
			return preParsed.sdk.loadSdk(sdkFeedback, false);
		} catch (Exception e) {
			feedback.unifiedLogger().internalInfo("Could not load an sdk from the raw arguments: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Holds the sdk and base options of a command line, like UcCliStateSetup holds the base options.
	 */
	private static final class PreParsedSdk {
		@CommandLine.Mixin
		CliSdk sdk;

		@CommandLine.Mixin
		BaseOptions cliConfig;
	}

	public Optional<SdkDescriptorWithPath> loadSdk(ICliOutput feedback, boolean allowReload) {
		if (!verifyArguments(feedback)) {
			return Optional.empty();
		}

		Stopwatch commandTimer = UcLogging.shouldLogTiming()
				? Stopwatch.createStarted()
				: null;

		Path sdkLocation = calculatedSdkLocation(feedback).orElse(null);

		if (sdkLocation == null) {
			return Optional.empty();
		}
		Tracer tracer = SlcTelemetryUtils.slcCoreTracer();
		Span sdkCmdLoad = tracer.spanBuilder("slc-cli-sdk-load").setAttribute("sdk-location", sdkLocation.toAbsolutePath().toString()).startSpan();
		try (Scope scope = sdkCmdLoad.makeCurrent()) {
			Optional<ISDKDescriptor> desc = loadSdkDescriptorInternal(sdkLocation);

			if (desc.isEmpty()) {
				feedback.out().println("An SDK Path was configured at " + sdkLocation + " but no valid sdk could be loaded from there.");
				// A non-empty result with a null descriptor means a location was decided but
				// nothing loaded from it. An empty result means no location at all, or a refused one.
				return Optional.of(new SdkDescriptorWithPath(sdkLocation, null));
			}

			ISDKDescriptor sdk = desc.get();
			// Trust is applied before registration. Passing --sdk-package-path implies total
			// trust, as the --trust-totality option text states.
			if ((totalTrust || sdkTotalityPaths != null) && !ensureTotallyTrusted(sdk, sdkLocation, feedback)) {
				return Optional.empty();
			}
			// A descriptor unknown to the manager is always registered; an already known one is
			// re-registered only on --reload-sdk, and only for callers that allow reload. Either
			// way, every extension framework is refreshed afterwards.
			if ((allowReload && reloadSdk) || SDK.manager().find(sdk) == null) {
				SDK.manager().registerDescriptor(sdk);
				UcSdk.extensionManager().refreshAll();
			}
			// The manager's registered instance is returned rather than the freshly detected one.
			// This may be null, and the info printout below is then skipped.
			sdk = SDK.manager().findDescriptor(sdk.getId());
			if (allowReload && printSdkInfo && sdk != null) {
				StringBuilder sb = new StringBuilder("SDK location: ").append(sdkLocation).append("\n")
						.append("SDK label: ").append(sdk.getLabel()).append("\n")
						.append("SDK Version: ").append(sdk.getVersionLabel());
				feedback.out().println(sb.toString());
			}

			if (commandTimer != null) {
				long elapsed = commandTimer.elapsed(TimeUnit.MILLISECONDS);
				// Callers that allow reload always print the time; the others print it only past
				// 400 ms. No timing exists unless timing logging is on.
				if (allowReload || elapsed > 400) {
					// Don't bother printing this out unless it ends up over a threshold or we explicitly want it
					feedback.out().println("SDK load time: " + elapsed + "ms");
				}
			}
			return Optional.of(new SdkDescriptorWithPath(sdkLocation, sdk));
		} finally {
			// Ending the span here covers the early return above as well.
			sdkCmdLoad.end();
		}
	}

	private boolean ensureTotallyTrusted(ISDKDescriptor sdkDesc, Path sdkLocation, ICliOutput feedback) {
		// Total trust is refused when the SDK comes only from the saved configuration. A path set
		// through overrideLoadedSdk counts as explicit, because it fills sdkPath.
		if (sdkPath() != null || sdkTotalityPaths != null) {
			// Valid: we have explicitly opted into this sdk
		} else {
			// Invalid
			feedback.out().println("Refusing to continue: opting into total trust requires being explicit in the passed sdk. "
					+ "Sdk loaded via previous calls to 'slc configuration' at " + sdkLocation + " is not acceptable for this argument. "
					+ "For full transparency, totality trusting requires explicitly opting into the sdk in question.");
			return false;
		}

		IDescriptorTrustHandler checkpointAdapter = (IDescriptorTrustHandler) SDK.manager().getAdapter(IDescriptorTrustHandler.class);
		// This falls back to the global checkpoint when the adapter is missing or returns null.
		ISecurityCheckpoint checkpoint = checkpointAdapter != null ? checkpointAdapter.securityCheckpoint() : ISecurityCheckpoint.instance();
		checkpoint = checkpoint != null ? checkpoint : ISecurityCheckpoint.instance();
		ITrustedDescriptorStorage checkpointStorage = checkpoint.trustedStorage();

		boolean trustSdk = checkpointStorage.trust(sdkDesc);
		if (trustSdk) {
			DescriptorTrustUtils.setupTrustState(sdkDesc, SDK.manager(), null);
			feedback.out().println("The sdk " + sdkDesc.getId() + " has now been trusted. ");
		}
		// The SDK is registered here so that trust state and later lookups find it even before
		// loadSdk registers it.
		if (SDK.manager().findDescriptor(sdkDesc.getId()) == null) {
			SDK.manager().registerDescriptor(sdkDesc);
		}

		// Optional.map turns a null from listFiles (no "extension" directory under the install
		// path) into empty, so the loop below then sees an empty array.
		File[] sdkExtPaths = DescriptorUtils.getInstallPath(sdkDesc)
				.map(p -> p.append("extension").toFile())
				.map(File::listFiles)
				.orElse(new File[0]);

		List<IProtocolDescriptor> prots = new ArrayList<>();
		for (File extPath : sdkExtPaths) {
			IProtocolDescriptor[] prot = RegistryUtils.detectInDirectory(Protocol.registry(), extPath, false, null);
			if (prot != null) {
				prots.addAll(Arrays.asList(prot));
			}
		}

		// reduce consumes every element, unlike anyMatch, so each protocol descriptor is passed to
		// trust() even after one returns true; the result is true if any of them was newly
		// trusted.
		boolean newTrust = prots.stream().map(checkpointStorage::trust).reduce((b1, b2) -> b1 || b2).orElse(false);
		if (newTrust) {
			// The registry is resynced only when trust actually changed.
			Protocol.registry().resetSync();
		}

		return true;
	}

	private static String loadPathFromConfig(IPersistedCliConfig config) {
		// Null means no default SDK has been configured.
		return config.get(CorePersistables.SDK).orElse(null);
	}

	/**
	 * This pairs the framework that was used with the id parsed from the .slce, which may differ
	 * from the one a reused framework was first found by.
	 */
	public record RequestedSdkExtension(IUcAdditionalFramework extFramework, IUcSdkExtensionId id) {
	}
}
