// Stand-in for the host platform: the registry of SDK extension descriptors.
package com.pelnelio.ss.platform.api.sdk.core.protocol;

import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public final class Protocol implements IDescriptorRegistry<IProtocolDescriptor> {

    private static final Protocol REGISTRY = new Protocol();

    private Protocol() {
    }

    public static Protocol registry() {
        return REGISTRY;
    }

    /** The extension descriptor of the `.slce` in the folder, if it has one. */
    @Override
    public IProtocolDescriptor[] detectInDirectory(File directory, boolean deep, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The extensions in the SDK's `extension/*` folders. */
    public IProtocolDescriptor[] getForSDK(ISDKDescriptor sdk) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** Nothing is kept between questions, so there is nothing to resync. */
    public void resetSync() {
    }
}
