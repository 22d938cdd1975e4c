// Stand-in for the host platform: properties of extension descriptors.
package com.pelnelio.ss.platform.api.sdk.core.protocol;

import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;

import java.net.URI;
import java.util.Collection;

public final class ProtocolProperties {

    private ProtocolProperties() {
    }

    /** Key {@code prop.file.connectivityFirmwareFolders}. */
    public static final DescriptorProperty<Collection<URI>> CONNECTIVITY_FIRMWARE =
            new DescriptorProperty<>("file.connectivityFirmwareFolders", CoreTypes.URI_LIST);
}
