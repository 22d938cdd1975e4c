// Stand-in for the host platform: properties of demo descriptors.
package com.pelnelio.ss.platform.api.demos.core;

import com.pelnelio.java.utils.preferences.PropertyReference;

public final class DemoProperties {

    private DemoProperties() {
    }

    public static final PropertyReference<String> IMAGE_FILE = new PropertyReference<>("imageFile", String.class);
    public static final PropertyReference<String> ENCRYPTION_KEY = new PropertyReference<>("encryptionKey", String.class);
    public static final PropertyReference<String> SIGNING_KEY = new PropertyReference<>("signingKey", String.class);
}
