// Stand-in for the host platform: the id and version of an SDK extension; its text is "id:version".
package com.pelnelio.ss.framework.uc.core.api.sdkextension;

import com.pelnelio.java.utils.SdkSemanticVersion;

public interface IUcSdkExtensionId {

    String name();

    SdkSemanticVersion version();

    /** The extension id without its version. */
    default IUcSdkExtensionSoftReference softRef() {
        return ImmutableSdkExtensionSoftReference.make(name());
    }
}
