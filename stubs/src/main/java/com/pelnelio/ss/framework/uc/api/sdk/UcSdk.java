// Stand-in for the host platform: the managers of UC SDKs and of SDK extensions.
package com.pelnelio.ss.framework.uc.api.sdk;

import com.pelnelio.ss.framework.uc.core.api.UcFramework.UcFrameworkExtContainer;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
            throw new UnsupportedOperationException("stand-in: not yet");
        }

        /** Derives the UC descriptors again from the registered platform SDKs. */
        public void resetSync() {
            throw new UnsupportedOperationException("stand-in: not yet");
        }

        /** Loads (or takes from the cache) the framework the descriptor describes. */
        public IUcSdk get(IUcSdkDescriptor descriptor) throws CoreException {
            throw new UnsupportedOperationException("stand-in: not yet");
        }

        /** The .slcs descriptors found in the folder (or the named .slcs file). */
        @Override
        public IUcSdkDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
            throw new UnsupportedOperationException("stand-in: not yet");
        }

        @Override
        public String toString() {
            return "UC SDK manager, registered: " + descriptors.keySet();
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
            throw new UnsupportedOperationException("stand-in: not yet");
        }
    }
}
