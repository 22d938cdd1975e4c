// Stand-in for the host platform: properties of SDK descriptors.
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

public final class SDKProperties {

    private SDKProperties() {
    }

    /** Key {@code prop.file.demosFile}: the SDK's `.demos` files. */
    public static final DescriptorProperty<Collection<IPath>> DEMOS_FILES = new DescriptorProperty<>("file.demosFile", CoreTypes.PATH_LIST);
}
