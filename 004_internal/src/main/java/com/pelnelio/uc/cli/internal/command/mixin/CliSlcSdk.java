/*
 * Loads the Project Configuration Tools SDK that a CLI command runs against, driven by the picocli
 * options declared here. loadPtcSdk gets the parent SDK from CliSdk, then loadPtcFromRawSdk turns
 * it into a UC SDK descriptor, configures that descriptor's framework builder (cache use, cache
 * writing, reporting level, cache location), clears the cache if asked, and hands off to
 * loadPtcFromResolvedSdk to load and report errors and warnings. The option fields are shared
 * state across these steps, and loadPtcSdk may change noCache before the builder reads it. The
 * static resolve helpers map a directory or file onto a single file with a given extension.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdkDescriptor;
import com.pelnelio.ss.framework.uc.api.sdk.UcSdk;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcFramework.UcFrameworkConstructor;
import com.pelnelio.ss.framework.uc.core.api.log.UcLogging;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine.ParseReportingLevel;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.ss.platform.api.descriptor.core.registry.RegistryUtils;
import com.pelnelio.ss.platform.api.descriptor.core.trust.DescriptorTrustUtils;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.uc.cli.internal.command.exception.UntrustedSdkException;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

import picocli.CommandLine.Option;

public class CliSlcSdk {

    public CliSlcSdk() {
    }

    /**
     * Read only by clearCache(...), which runs after the cache location and name have been set on
     * the builder, so it deletes the file that this run would use.
     */
    @Option(names = {"-x", "--clear-cache"}, description = "Clear the component cache if it exists.")
    private boolean clearCache;

    @Option(names = {"-F", "--fail"}, description = "(Deprecated) Causes the operation to fail if there are any warnings.")
    private boolean failOnWarning;

    /**
     * Besides the command line, loadPtcSdk sets this to true when warnings are to be shown while
     * parsing, and it stays true for later calls on the same instance.
     */
    @Option(names = {"--no-cache"}, description = "Turn off cache.")
    private boolean noCache;

    /**
     * The path names the cache file itself: its parent becomes the cache location and its file
     * name becomes the cache name.
     */
    @Option(names = {"-ch", "--cache-home"}, paramLabel = "CACHE_FOLDER", description = """
            Where the cache should be drawn from. Ignored if caching is disabled. Otherwise, this location will be \
            where the cache is created. This must be the actual file.""", hidden = true)
    private String cacheHome;

    /**
     * An absent parallel-mode setting maps to FALSE, so the cache is written by default; it is
     * written only when that setting is not true.
     */
    private boolean writeOutCache(IPersistedCliConfig config) {
        return !config.get(CorePersistables.PARALLEL_MODE).map(Boolean::valueOf).orElse(Boolean.FALSE);
    }

    /**
     * Returns empty whenever the parent SDK can't be loaded, no UC descriptor is found, or loading
     * reports errors; an untrusted SDK descriptor throws UntrustedSdkException instead of
     * returning.
     */
    public Optional<IUcSdk> loadPtcSdk(ICliOutput feedback, CliSdk sdkBase, ShowSdkWarnings showSdkWarnings) {
        if (failOnWarning) {
            feedback.out()
                    .println(
                            "-F / --fail are deprecated: if needing to validate parse issues for slcc files, "
                                    + "use 'validate-sdk' first instead."
                    );
        }

        if (showSdkWarnings.showWarningsWhilstParsing()) {
            // Set before loadPtcFromRawSdk reads noCache into the framework builder; the order
            // matters.
            noCache = true;
        }

        Optional<SdkDescriptorWithPath> parentSdk = sdkBase.loadSdk(feedback);

        return parentSdk.flatMap(x -> loadPtcFromRawSdk(x, showSdkWarnings, feedback));
    }

    private Optional<IUcSdk> loadPtcFromRawSdk(
            SdkDescriptorWithPath sdkPair, ShowSdkWarnings showSdkWarnings, ICliOutput feedback
    ) {

        IUcSdkDescriptor ucDesc = null;
        // No platform descriptor came with the path, so the UC SDK is detected directly from the
        // files at that location.
        if (sdkPair.sdkDescriptor().isEmpty()) {
            try {
                // A directory holding exactly one .slcs file resolves to that file; otherwise the
                // raw path is used as it is.
                Path ucSdkLocation = resolveTrueSdk(sdkPair.sdkLocation(), feedback);
                IUcSdkDescriptor[] ucSdks = RegistryUtils.detectInDirectory(
                        UcSdk.manager(), ucSdkLocation.toFile(), false, new NullProgressMonitor()
                );
                if (ucSdks.length == 0) {
                    feedback.err().println("No sdk found at " + ucSdkLocation);
                    return Optional.empty();
                }
                // When detection finds several descriptors, only the first is used.
                ucDesc = ucSdks[0];
                // Registers the descriptor only when its id is not yet known, so that a repeated
                // load does not register it a second time.
                if (UcSdk.manager().findDescriptor(ucDesc.getId()) == null) {
                    UcSdk.manager().registerDescriptor(ucDesc);
                }
                feedback.out().println(
                        "Warning: No parent SDK detected. Using Project Configuration Tools only SDK, some features " +
                                "may not be present."
                );
            } catch (IOException e) {
                feedback.unifiedLogger().userWarning("Error resolving sdk location: " + e.getMessage(), e);
                return Optional.empty();
            }
        }
        else {
            ISDKDescriptor sdkDescriptor = sdkPair.sdkDescriptor().get();
            // The trust check runs before any lookup or registration, so an untrusted descriptor
            // is never registered here.
            if (!DescriptorTrustUtils.hasValidTrustState(sdkDescriptor, SDK.manager(), null)) {
                throw new UntrustedSdkException(sdkDescriptor);
            }
            ucDesc = UcSdk.manager().findDescriptorFromSDK(sdkDescriptor);
            // First lookup failed: register the platform descriptor, resync the UC manager, and
            // look again; ucDesc can still be null after this.
            if (ucDesc == null) {
                SDK.manager().registerDescriptor(sdkDescriptor);
                UcSdk.manager().resetSync(); // refresh any sdk's we might have found.
                ucDesc = UcSdk.manager().findDescriptorFromSDK(sdkDescriptor);
            }
        }

        if (ucDesc == null) {
            feedback.out().println("No Project Configuration Tools SDK found");
            return Optional.empty();
        }

        // Caching is on unless noCache is set; cache writing follows writeOutCache; log output
        // goes to the command's unified logger.
        UcFrameworkConstructor frameworkBuilder = ucDesc.frameworkBuilder().setUseCache(!noCache)
                .setWriteCache(writeOutCache(feedback.config())).setLogger(feedback.unifiedLogger());

        // verifyRelease selects the stricter RELEASE level; everything else parses at DEV level.
        ParseReportingLevel reportingLevel = showSdkWarnings.verifyRelease() ? ParseReportingLevel.RELEASE
                : ParseReportingLevel.DEV;
        frameworkBuilder.setReportingLevel(reportingLevel);

        if (cacheHome != null) {
            UcCoreLogger.logger().log("Overriding cache location with " + cacheHome);
            // For example, a cacheHome of out/cache.bin resolved under /work becomes
            // /work/out/cache.bin, which gives location /work/out and name cache.bin.
            Path cacheLocation = feedback.resolve(cacheHome).toAbsolutePath();
            frameworkBuilder.setCacheLocation(cacheLocation.getParent());
            frameworkBuilder.setCacheName(cacheLocation.getFileName().toString());
        }
        else {
            frameworkBuilder.setCacheLocation(UcFramework.defaultCacheLocation());
            frameworkBuilder.setCacheName(UcFramework.defaultCacheName());
        }

        // Must follow the location and name setup, because clearCache asks the builder for the
        // cache file those settings define.
        clearCache(frameworkBuilder, feedback);

        return loadPtcFromResolvedSdk(sdkPair, ucDesc, showSdkWarnings, feedback);
    }

    /**
     * A no-op without -x; when the builder reports no cache file, nothing is printed either. A
     * failed delete is only logged as a warning, and loading continues.
     */
    private void clearCache(UcFrameworkConstructor frameworkBuilder, ICliOutput feedback) {
        if (!clearCache) {
            return;
        }

        Path cache = frameworkBuilder.cacheFile().orElse(null);
        if (cache != null) {
            feedback.out().println("Instructed to delete cache: " + cache);
            if (Files.exists(cache)) {
                try {
                    Files.delete(cache);
                    feedback.out().println("Deleted");
                } catch (IOException e) {
                    feedback.unifiedLogger()
                            .userWarning("Could not clear cache as requested due to " + e.getMessage(), e);
                }
            }
            else {
                feedback.out().println("There was no previous cache.");
            }
        }
    }

    /**
     * Any load error aborts with empty. Warnings are printed only when showing warnings while
     * parsing is enabled, and they abort only when failOnWarning is set. A CoreException is logged
     * as a warning and yields empty.
     */
    private Optional<IUcSdk> loadPtcFromResolvedSdk(
            SdkDescriptorWithPath sdkPair, IUcSdkDescriptor ucDesc, ShowSdkWarnings showSdkWarnings, ICliOutput feedback
    ) {
        try {
            IUcSdk ucSdk = UcSdk.manager().get(ucDesc);
            if (!ucSdk.errors().isEmpty()) {
                // Each error is prefixed with its location when one is reported; without one the
                // message reads " - message".
                ucSdk.errors().forEach(
                        error -> feedback.unifiedLogger().userError(
                                error.reportedLocation().map(Object::toString).orElse("") + " - " + error.message(),
                                error.cause().orElse(null)
                        )
                );
                feedback.out().println("Errors loading framework: Aborting.");
                return Optional.empty();
            }

            if (!ucSdk.warnings().noIssues() && showSdkWarnings.showWarningsWhilstParsing()) {
                feedback.out().println("SDK warnings:");
                // The whitelist is not used here, so every warning is printed.
                if (!printWarnings(ucSdk.warnings(), sdkPair.sdkLocation(), false, failOnWarning, feedback)) {
                    return Optional.empty();
                }
            }

            return Optional.of(ucSdk);
        } catch (CoreException e) {
            StringBuilder errorMsg = new StringBuilder(
                    "Could not load PTC sdk due to ").append(
                    e.getMessage()
            );
            // At debug level, dumps of both the UC and platform SDK managers are added to help
            // show why the descriptor failed to load.
            if (UcLogging.shouldLog(UcLogging.DEBUG)) {
                errorMsg.append("\n").append(UcSdk.manager().toString()).append("\n")
                        .append(SDK.manager().toString());
            }
            feedback.unifiedLogger().userWarning(errorMsg.toString(), e);
        }

        return Optional.empty();
    }

    /**
     * Falls back to the given path when no single .slcs file is found; a directory with several
     * .slcs files still prints the "multiple" error and then returns the directory itself.
     */
    public static Path resolveTrueSdk(Path rawSdk, ICliOutput feedback) throws IOException {
        return internalResolveIfTrueSdk(rawSdk, false, ".slcs", feedback).orElse(rawSdk);
    }

    /**
     * Returns empty unless the path resolves to a single .slcs file, and does so without the info
     * log.
     */
    public static Optional<Path> resolveIfTrueSdk(Path potentialPath, ICliOutput feedback) throws IOException {
        return internalResolveIfTrueSdk(potentialPath, true, ".slcs", feedback);
    }

    /**
     * Same as resolveIfTrueSdk but for .slce files.
     */
    public static Optional<Path> resolveIfSlce(Path potentialPath, ICliOutput feedback) throws IOException {
        return internalResolveIfTrueSdk(potentialPath, true, ".slce", feedback);
    }

    /**
     * shutUp suppresses only the info log line; the error for multiple matches is printed either
     * way.
     */
    private static Optional<Path> internalResolveIfTrueSdk(
            Path potentialPath, boolean shutUp, String ext, ICliOutput feedback
    ) throws IOException {
        // if the sdk points to a directory, see if there's a file with the given extension in there.
        if (Files.isDirectory(potentialPath)) {
            List<Path> files;
            // Lists only the directory's direct entries and does not look in subfolders;
            // try-with-resources closes the directory stream.
            try (Stream<Path> stream = Files.list(potentialPath)) {
                files = stream.filter(p -> p.getFileName().toString().endsWith(ext)).toList();
            }
            // Two or more matches count as ambiguous and give empty rather than a guess, for
            // example a.slcs and b.slcs in the same folder.
            if (files.size() > 1) {
                feedback.err().println("multiple " + ext + "  files found! Please specify exact " + ext + ".");
                return Optional.empty();
            }
            if (files.size() == 1) {
                Path slcsSdk = files.get(0);
                if (!shutUp) {
                    feedback.unifiedLogger().internalInfo("Found slcs file " + slcsSdk);
                }
                return Optional.of(slcsSdk);
            }
            return Optional.empty();
        }

        // if we're pointing to a file, it had better end in the given extension!
        String pkgFileName = potentialPath.getFileName().toString();
        // For a non-directory path only the name suffix is checked; the file is not required to
        // exist.
        if (pkgFileName.endsWith(ext)) {
            return Optional.of(potentialPath);
        }
        return Optional.empty();
    }

    /**
     * Returns false only when failOnWarning is set and there are warnings, which tells the caller
     * to abort.
     */
    private boolean printWarnings(
            ParseIssueGrouper warnings, Path sdkRoot, boolean useWhitelist, boolean failOnWarning, ICliOutput feedback
    ) {
        if (!useWhitelist) {
            feedback.out().println("Parsing metadata encountered some warnings");
            feedback.out().println(warnings.toPrettyString());
        }
        else {
            // Whitelist entries come from persisted config and are resolved against the SDK root;
            // entries that fail to resolve come back null and are dropped.
            List<Path> whitelist = feedback.config().get(CorePersistables.CLI_WARNING_WHITELIST)
                    .orElse(Collections.emptySet()).stream().map(p -> resolveWhitelistPath(
                            p, sdkRoot, feedback
                    )).filter(Objects::nonNull).collect(Collectors.toList());
            // An empty whitelist returns true before the fail-on-warning check below is reached.
            if (whitelist.isEmpty()) {
                return true;
            }

            // Path.startsWith compares whole name elements: an entry /sdk/foo matches
            // /sdk/foo/a.slcc but not /sdk/foobar/a.slcc.
            Stream<Path> fileErrorsToLook = warnings.fileIssues()
                    .filter(path -> whitelist.stream().anyMatch(path::startsWith));
            ParseIssueGrouper reducedIssues = ParseIssueGrouper.fromIssues(
                    fileErrorsToLook.flatMap(p -> warnings.fileIssueFor(p).stream())
            );
            if (!reducedIssues.noIssues()) {
                feedback.out().println(
                        "Parsing metadata encountered some warnings configured to be shown to you regardless of "
                                + "warning ignore level."
                );
                feedback.out().println(reducedIssues.toPrettyString());
            }
        }
        // Counts all warnings, not just the whitelisted subset that was printed.
        if (failOnWarning && warnings.size() > 0) {
            feedback.err().println("Warnings detected -- following instruction to proceed no further.");
            feedback.err().println("Either fix metadata issues or re-run without the fail on warnings option.");
            return false;
        }

        return true;
    }

    /**
     * An absolute raw path resolves to itself; a path string the file system rejects returns null
     * after the reason is printed and logged.
     */
    private Path resolveWhitelistPath(String raw, Path sdkRoot, ICliOutput feedback) {
        try {
            return sdkRoot.resolve(raw);
        } catch (InvalidPathException e) {
            String error = "Whitelist path " + raw + " ignored when resolving against sdk due to " + e
                    .getMessage();
            feedback.out().println(error);
            UcCoreLogger.logger().log(error, e);
            return null;
        }
    }
}
