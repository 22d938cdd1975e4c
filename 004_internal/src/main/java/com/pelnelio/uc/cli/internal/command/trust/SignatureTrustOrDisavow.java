/*
 * Adds an SDK, or extensions of that SDK, to the security checkpoint's trusted storage, or removes
 * them from it. The constructor takes a snapshot of the mixin's options, and doTrust and doDisavow
 * share one routing step. In SDK mode the descriptor goes straight to storage, using the extended
 * variants when dev trust is set. In extension mode the code resolves the SDK install path,
 * registers the descriptor with the SDK manager, and finds protocol descriptors either by
 * "id:version" or by directory. It then trusts or disavows each one it found and prints one
 * message per descriptor.
 */
package com.pelnelio.uc.cli.internal.command.trust;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.internal.api.sdk.UcSdkProtocolDetector;
import com.pelnelio.ss.platform.api.descriptor.core.DescriptorUtils;
import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.registry.RegistryUtils;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.ss.platform.api.sdk.core.SDKUtils;
import com.pelnelio.ss.platform.api.sdk.core.protocol.IProtocolDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.Protocol;
import com.pelnelio.ss.platform.api.security.core.ISecurityCheckpoint;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;
import com.pelnelio.uc.cli.internal.command.mixin.UcCliTrustMixin;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.Version;

/**
 * All state is fixed at construction, so an instance serves one descriptor with one set of
 * options, and either entry method can be called on it.
 */
public final class SignatureTrustOrDisavow {
    /**
     * Trusts or disavows the given SDK, or one of its extensions when the mixin names an extension
     * by id or by path.
     */
    public SignatureTrustOrDisavow(UcCliTrustMixin trustMixin, ISDKDescriptor descriptor, ICliOutput feedback) {
        this.devTrust = trustMixin.devTrust();
        this.extensionId = trustMixin.extensionId();
        this.extensionPath = trustMixin.extensionPath();
        // Giving either an extension id or an extension path switches to extension mode; if both
        // are given, loadExtensionProtocol uses the id and ignores the path.
        this.extensionUsed = extensionId != null || extensionPath != null;
        // The storage is fetched once from the checkpoint singleton, and every trust or disavow
        // call on this instance goes through it.
        this.storage = ISecurityCheckpoint.instance().trustedStorage();
        this.feedback = feedback;
        this.descriptor = descriptor;
    }

    public int doTrust() {
        return doTrustOrDisavow(true);
    }

    public int doDisavow() {
        return doTrustOrDisavow(false);
    }

    private int doTrustOrDisavow(boolean trust) {
        return extensionUsed
            ? trustOrDisavowExtension(descriptor, storage, trust, feedback)
            : trustOrDisavowSdk(descriptor, storage, trust, feedback);
    }

    private int trustOrDisavowSdk(ISDKDescriptor descriptor, ITrustedDescriptorStorage storage, boolean trust, ICliOutput feedback) {
        // A false result from storage means nothing changed; this is reported as already handled,
        // not as an error, and still returns EXIT_OK.
        boolean wasHandled = trust
            ? trust(storage, descriptor)
            : disavow(storage, descriptor);
        if (wasHandled) {
            // Dev trust uses the extended storage calls, so the message speaks of any sdks at the
            // descriptor's location rather than this single sdk.
            if (devTrust) {
                try {
                    feedback.out().println(successMessageDev(descriptor, trust));
                } catch (IOException e) {
                    feedback.err().println("Could not fetch installation path: " + e.getMessage());
                    return 2;
                }
            } else {
                feedback.out().println(successMessageSingle(descriptor, trust));
            }
        } else {
            feedback.out().println(alreadyHandled(descriptor, trust));
        }
        return IApplication.EXIT_OK;
    }

    private int trustOrDisavowExtension(ISDKDescriptor sdkDesc, ITrustedDescriptorStorage storage, boolean trust, ICliOutput feedback) {
        assert extensionId != null || extensionPath != null;
        // The install path is the root for every extension search; without it the method returns 1
        // before touching storage.
        Path sdkInstallPath = DescriptorUtils.getInstallPath(sdkDesc)
            .map(p -> p.toFile().toPath())
            .orElse(null);
        if (sdkInstallPath == null) {
            feedback.out().println("Failed to load SDK installation path.");
            return 1;
        }
        // An empty list means the loader has already printed why nothing was found, so only the
        // exit code 1 is left to give.
        ImmutableList<IProtocolDescriptor> toHandle = loadExtensionProtocol(sdkInstallPath);
        if (toHandle.isEmpty()) {
            return 1;
        }
        // Each found descriptor is handled on its own, and the method returns EXIT_OK even if
        // every one was already in the requested state.
        for (IProtocolDescriptor proto : toHandle) {
            boolean handled = trust
                ? storage.trust(proto)
                : storage.disavow(proto);
            if (handled) {
                feedback.out().println(successMessageExt(proto, trust));
            } else {
                feedback.out().println(alreadyHandledExt(proto, trust));
            }
        }
        return IApplication.EXIT_OK;
    }

    private ImmutableList<IProtocolDescriptor> loadExtensionProtocol(Path sdkInstallPath) {
        // The SDK descriptor is registered with the manager before either lookup runs, so both
        // lookups see the same registration.
        SDK.manager().registerDescriptor(descriptor);
        if (extensionId != null) {
            return loadExtensionProtocolFromId(sdkInstallPath);
        } else {
            return loadExtensionProtocolFromPath(sdkInstallPath);
        }
    }

    private ImmutableList<IProtocolDescriptor> loadExtensionProtocolFromPath(Path sdkInstallPath) {
        // The path is first resolved through feedback.resolve; if that names neither a file nor a
        // directory, it is tried again relative to the SDK install directory.
        Path extDir = findExtFile(feedback.resolve(extensionPath));
        if (extDir == null) {
            extDir = findExtFile(sdkInstallPath.resolve(extensionPath));
            if (extDir == null) {
                feedback.out().println("Input extension path " + extensionPath + " does not exist!");
                return ImmutableList.of();
            }
        }

        Optional<Path> matchingExtPath;
        try {
            // The chosen directory must equal one of the SDK's own extension paths exactly; an
            // IOException while listing them is treated the same as no match.
            matchingExtPath = UcSdkProtocolDetector.getSdkExtensionPaths(sdkInstallPath)
                .filter(extDir::equals)
                .findAny();
        } catch (IOException e) {
            matchingExtPath = Optional.empty();
        }
        if (!matchingExtPath.isPresent()) {
            feedback.out().println("Input extension path " + extensionPath + " is not valid for the requested SDK at " + sdkInstallPath);
            return ImmutableList.of();
        }

        // Detection scans the whole directory and may return several descriptors, and all of them
        // are passed back to be handled.
        IProtocolDescriptor protos[] = RegistryUtils.detectInDirectory(Protocol.registry(), extDir.toFile(), false, null);
        ImmutableList<IProtocolDescriptor> protosList = ImmutableList.copyOf(protos);
        if (protosList.isEmpty()) {
            feedback.out().println("No extension of that id and version exists.");
        }
        return protosList;
    }

    private Path findExtFile(Path extDir) {
        // A regular file stands for the directory that contains it, so naming a file inside an
        // extension folder selects that folder; a path that does not exist gives null.
        if (Files.isRegularFile(extDir)) {
            return extDir.getParent();
        } else if (!Files.isDirectory(extDir)) {
            return null;
        } else {
            return extDir;
        }
    }

    private ImmutableList<IProtocolDescriptor> loadExtensionProtocolFromId(Path sdkInstallPath) {
        // The id must split on colons into exactly two parts, for example "foo:1.2.3" gives "foo"
        // and "1.2.3", while "foo" or "foo:1:2" is rejected.
        List<String> customerRequested = CommonSplitters.COLON.splitToList(extensionId);
        if (customerRequested.size() != 2) {
            feedback.err().println("Provided extension, " + extensionId + ", is not in the right format. Please use the id of the the extension, a single colon, and the version number.");
            return ImmutableList.of();
        }
        String customerExtId = customerRequested.get(0);
        Version customerExtVersion;
        try {
            // OSGi Version parsing fills in missing parts with zero, so "1.2" is read as 1.2.0; a
            // non-numeric part throws and is reported as an unknown format.
            customerExtVersion = new Version(customerRequested.get(1));
        } catch (IllegalArgumentException e) {
            feedback.err().println("Provided extension, " + extensionId + " uses a version format that is unknown. Please use MAJOR.MINOR.PATCH form.");
            return ImmutableList.of();
        }

        ImmutableList<IProtocolDescriptor> toHandle;
        try {
            // Every extension directory of the SDK is scanned, and only the first matching
            // descriptor is kept, so at most one extension is handled by id.
            Optional<IProtocolDescriptor> found = UcSdkProtocolDetector.getSdkExtensionPaths(sdkInstallPath)
                .map(p -> RegistryUtils.detectInDirectory(Protocol.registry(), p.toFile(), false, null))
                .flatMap(Arrays::stream)
                .filter(desc -> isDescriptorRequested(desc, customerExtId, customerExtVersion))
                .findFirst();
            toHandle = found.map(ImmutableList::of).orElse(ImmutableList.of());
        } catch (IOException e) {
            toHandle = ImmutableList.of();
        }

        if (toHandle.isEmpty()) {
            feedback.out().println("No extension of that id and version exists.");
        }
        return toHandle;
    }

    private boolean isDescriptorRequested(IProtocolDescriptor desc, String reqId, Version reqVersion) {
        // Text before the prefix is dropped, for example "com.uc.extension.foo" splits into "com."
        // and "foo", giving "foo"; with no prefix, or with the prefix found twice, the full
        // unversioned id is used.
        List<String> unversionedId = UC_EXTENSION_SPLITTER.splitToList(desc.getUnversionedId());
        String descId = unversionedId.size() == 2 ? unversionedId.get(1) : desc.getUnversionedId();
        Version descVersion = desc.getVersion();
        // Only major, minor and micro are compared and the qualifier is ignored, so a descriptor
        // at 1.2.3.beta matches a request for 1.2.3.
        if (descId.equals(reqId)
            && descVersion.getMajor() == reqVersion.getMajor()
            && descVersion.getMinor() == reqVersion.getMinor()
            && descVersion.getMicro() == reqVersion.getMicro()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean trust(ITrustedDescriptorStorage storage, ISignable desc) {
        // The extended variants are chosen only when dev trust was requested; otherwise the plain
        // trust or disavow applies to the descriptor itself.
        return devTrust
            ? storage.trustExtended(desc)
            : storage.trust(desc);
    }

    private boolean disavow(ITrustedDescriptorStorage storage, ISignable desc) {
        return devTrust
            ? storage.disavowExtended(desc)
            : storage.disavow(desc);
    }

    private static String successMessageDev(IVersionedDescriptor desc, boolean trust) throws IOException {
        return trust
            ? "Any sdks at " + descriptorLabel(desc) + " are now trusted."
            : "Disavowed any knowledge that all sdks located in " + descriptorLabel(desc) + " are trusted.";
    }

    private static String successMessageSingle(IVersionedDescriptor desc, boolean trust) {
        return trust
            ? "The sdk " + descriptorLabel(desc) + " is now trusted. "
            : "Disavowed any knowledge that " + descriptorLabel(desc) + " is trusted.";
    }

    private static String alreadyHandled(IVersionedDescriptor desc, boolean trust) {
        return "The sdk " + descriptorLabel(desc) + " is already " + (trust ? "trusted" : "not trusted") + " at the requested level. Nothing to do.";
    }

    private static String successMessageExt(IVersionedDescriptor desc, boolean trust) {
        return trust
            ? "The extension " + descriptorLabel(desc) + " is now trusted."
            : "Disavowed any knowledge that " + descriptorLabel(desc) + " is trusted.";
    }

    private static String alreadyHandledExt(IVersionedDescriptor desc, boolean trust) {
        return "The extension " + descriptorLabel(desc) + " is already " + (trust ? "trusted" : "not trusted") + " at the requested level. Nothing to do.";
    }

    /**
     * The label uses the install path when one is known, otherwise the name with its version,
     * followed by the id in parentheses.
     */
    private static String descriptorLabel(IVersionedDescriptor desc) {
        return DescriptorUtils.getInstallPath(desc)
            .map(String::valueOf)
            .orElse(SDKUtils.labelWithVersion(desc)) + " ( " + desc.getId() + " ) ";
    }

    /**
     * Used only by isDescriptorRequested to drop the "uc.extension." prefix from descriptor ids
     * before they are compared with the requested id.
     */
    private static final Splitter UC_EXTENSION_SPLITTER = Splitter.on("uc.extension.");

    private final boolean devTrust;
    private final boolean extensionUsed;
    private final String extensionId;
    private final String extensionPath;
    private final ICliOutput feedback;
    private final ITrustedDescriptorStorage storage;
    private final ISDKDescriptor descriptor;
}
