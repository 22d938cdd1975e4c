// Stand-in for the host platform: an SDK extension named by id alone, any version.
package com.pelnelio.ss.framework.uc.core.api.sdkextension;

public interface IUcSdkExtensionSoftReference {

    String name();
}
