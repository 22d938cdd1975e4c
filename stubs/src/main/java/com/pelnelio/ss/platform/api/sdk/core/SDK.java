// Stand-in for the host platform: the SDK manager, which detects and keeps SDK descriptors.
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.DescriptorUtils;
import com.pelnelio.ss.platform.api.descriptor.core.PropertiesDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

public final class SDK implements IDescriptorRegistry<ISDKDescriptor> {

    private static final SDK MANAGER = new SDK();

    private final Map<String, ISDKDescriptor> registered = new ConcurrentHashMap<>();

    private SDK() {
    }

    public static SDK manager() {
        return MANAGER;
    }

    /** The SDK descriptor of the folder's `.properties` file, if it has one. */
    @Override
    public ISDKDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        Properties properties = PropertiesDescriptor.read(directory);
        return properties == null ? new ISDKDescriptor[0] : new ISDKDescriptor[] {new SDKDescriptor(properties, directory)};
    }

    /** Replaces any descriptor registered with the same id; the SDK's adapter packs come with it. */
    public void registerDescriptor(ISDKDescriptor descriptor) {
        registered.put(descriptor.getId(), descriptor);
        com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager.instance().sdkRegistered(descriptor);
    }

    public Collection<ISDKDescriptor> registeredDescriptors() {
        return List.copyOf(registered.values());
    }

    public ISDKDescriptor findDescriptor(String id) {
        return id == null ? null : registered.get(id);
    }

    /** The registered SDK of this descriptor's id and install folder; null when there is none. */
    public ISDK find(ISDKDescriptor descriptor) {
        ISDKDescriptor found = descriptor == null ? null : findDescriptor(descriptor.getId());
        return found == null || !DescriptorUtils.getInstallPath(found).equals(DescriptorUtils.getInstallPath(descriptor)) ? null : new RegisteredSdk(found);
    }

    /** No adapters in the stand-in. */
    public Object getAdapter(Class<?> adapter) {
        return null;
    }

    @Override
    public String toString() {
        return "SDK manager: " + registered.values();
    }

    private record RegisteredSdk(ISDKDescriptor descriptor) implements ISDK {

        @Override
        public String getId() {
            return descriptor.getId();
        }
    }
}
