// Stand-in for the host platform: the registry of SDK extension descriptors.
package com.pelnelio.ss.platform.api.sdk.core.protocol;

import com.pelnelio.ss.framework.uc.internal.api.sdk.UcSdkProtocolDetector;
import com.pelnelio.ss.platform.api.descriptor.core.registry.IDescriptorRegistry;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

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
        if (!directory.isDirectory()) {
            return new IProtocolDescriptor[0];
        }
        try (Stream<Path> files = Files.list(directory.toPath())) {
            return files.filter(f -> f.toString().endsWith(".slce")).sorted().map(ProtocolDescriptor::read).flatMap(Optional::stream)
                    .toArray(IProtocolDescriptor[]::new);
        } catch (IOException e) {
            return new IProtocolDescriptor[0];
        }
    }

    /** The extensions in the SDK's `extension/*` folders. */
    public IProtocolDescriptor[] getForSDK(ISDKDescriptor sdk) {
        try (Stream<Path> folders = UcSdkProtocolDetector.getSdkExtensionPaths(sdk.getInstallationPath().toFile().toPath())) {
            return folders.flatMap(folder -> Stream.of(detectInDirectory(folder.toFile(), false, null))).toArray(IProtocolDescriptor[]::new);
        } catch (IOException e) {
            return new IProtocolDescriptor[0];
        }
    }

    /** Nothing is kept between questions, so there is nothing to resync. */
    public void resetSync() {
    }
}
