// Stand-in for the host platform: the name and version of an SDK or SDK extension.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.java.utils.SdkSemanticVersion;

public interface IUcSdkReference {

    String name();

    SdkSemanticVersion version();
}
