// Stand-in for the host platform: properties every descriptor may have.
package com.pelnelio.ss.platform.api.descriptor.core.property;

import com.pelnelio.java.utils.preferences.PropertyReference;

public final class CoreProperties {

    private CoreProperties() {
    }

    public static final PropertyReference<String> README_FILES = new PropertyReference<>("readmeFiles", String.class);
    public static final PropertyReference<String> INSTALLATION_PATH = new PropertyReference<>("installationPath", String.class);
}
