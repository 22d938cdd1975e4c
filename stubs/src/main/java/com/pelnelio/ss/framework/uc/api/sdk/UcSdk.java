// Stand-in for the host platform: the managers of UC SDKs and of SDK extensions.
package com.pelnelio.ss.framework.uc.api.sdk;

import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcFramework.LoadedSdk;
import com.pelnelio.ss.framework.uc.core.api.UcFramework.UcFrameworkExtContainer;
import com.pelnelio.ss.framework.uc.core.api.UcSdkFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class UcSdk {
    private static final Manager MANAGER = new Manager();
    private static final ExtensionManager EXTENSION_MANAGER = new ExtensionManager();

    private UcSdk() {
    }

    public static Manager manager() {
        return MANAGER;
    }

    public static ExtensionManager extensionManager() {
        return EXTENSION_MANAGER;
    }

    /** The registered UC SDK descriptors, by id. */
    public static final class Manager implements IDescriptorRegistry<IUcSdkDescriptor> {
        private final Map<String, IUcSdkDescriptor> descriptors = new ConcurrentHashMap<>();

        private Manager() {
        }

        /** Null when no descriptor of that id is registered. */
        public IUcSdkDescriptor findDescriptor(String id) {
            return descriptors.get(id);
        }

        public void registerDescriptor(IUcSdkDescriptor descriptor) {
            descriptors.put(descriptor.getId(), descriptor);
        }

        /** The UC SDK (.slcs) inside that platform SDK's folder; null when none is registered. */
        public IUcSdkDescriptor findDescriptorFromSDK(ISDKDescriptor sdk) {
            Path folder = installFolder(sdk);
            return descriptors.values().stream().filter(d -> ((UcSdkDescriptor) d).slcs().getParent().equals(folder)).findFirst().orElse(null);
        }

        /** Registers the .slcs of each registered platform SDK that has none registered yet. */
        public void resetSync() {
            for (ISDKDescriptor sdk : SDK.manager().registeredDescriptors()) {
                if (findDescriptorFromSDK(sdk) == null) {
                    Arrays.stream(detectInDirectory(installFolder(sdk).toFile(), false, null)).forEach(this::registerDescriptor);
                }
            }
        }

        /** Loads the framework the descriptor describes, with the settings of its frameworkBuilder(). */
        public IUcSdk get(IUcSdkDescriptor descriptor) throws CoreException {
            Path slcs = ((UcSdkDescriptor) descriptor).slcs();
            LoadedSdk loaded = UcFramework.loadSdk(slcs, descriptor.frameworkBuilder(), 1);
            ISDKDescriptor parent = SDK.manager().registeredDescriptors().stream()
                    .filter(sdk -> installFolder(sdk).equals(slcs.getParent())).findFirst().orElse(null);
            return new LoadedUcSdk(descriptor, loaded.framework(), parent, loaded.errors(), ParseIssueGrouper.fromIssues(loaded.warnings().stream()));
        }

        /** The .slcs descriptors found in the folder (or the named .slcs file). */
        @Override
        public IUcSdkDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
            Path given = directory.toPath();
            if (Files.isRegularFile(given)) {
                return given.toString().endsWith(".slcs") ? new IUcSdkDescriptor[] {new UcSdkDescriptor(given)} : new IUcSdkDescriptor[0];
            }
            try (Stream<Path> files = Files.list(given)) {
                return files.filter(f -> f.toString().endsWith(".slcs") && Files.isRegularFile(f)).sorted().map(UcSdkDescriptor::new)
                        .toArray(IUcSdkDescriptor[]::new);
            } catch (IOException e) {
                return new IUcSdkDescriptor[0];
            }
        }

        private static Path installFolder(ISDKDescriptor sdk) {
            try {
                return sdk.getInstallationPath().toFile().toPath().toAbsolutePath().normalize();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String toString() {
            return "UC SDK manager, registered: " + descriptors.keySet();
        }
    }

    /** A loaded SDK; its framework is null when its .slcs could not be used, and errors then says why. */
    private record LoadedUcSdk(IUcSdkDescriptor descriptor, UcSdkFramework framework, ISDKDescriptor parentSdk, Collection<ParseIssue> errors,
            ParseIssueGrouper warnings) implements IUcSdk {

        @Override
        public String getId() {
            return framework != null ? framework.name() : descriptor.getId();
        }

        @Override
        public String getName() {
            return parentSdk != null ? parentSdk.getId() : getId();
        }

        @Override
        public String getLabel() {
            return framework != null ? framework.label() : null;
        }

        @Override
        public String getVersionLabel() {
            return framework != null ? framework.version() : null;
        }
    }

    /** SDK extensions (.slce) loaded once each, until refreshed. */
    public static final class ExtensionManager {
        private final Map<Path, UcFrameworkExtContainer> frameworks = new ConcurrentHashMap<>();

        private ExtensionManager() {
        }

        public UcFrameworkExtContainer frameworkFor(Path slce) {
            return frameworks.computeIfAbsent(slce.toAbsolutePath().normalize(), this::load);
        }

        /** Forgets every loaded extension, so the next request reads it again. */
        public void refreshAll() {
            frameworks.clear();
        }

        private UcFrameworkExtContainer load(Path slce) {
            return UcFramework.loadExtension(slce);
        }
    }
}
