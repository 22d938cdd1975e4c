// Stand-in for the host platform: an SDK descriptor read from `<sdk>/.properties`.
package com.pelnelio.ss.platform.api.sdk.core;

import com.pelnelio.ss.platform.api.descriptor.core.PropertiesDescriptor;

import java.io.File;
import java.util.Properties;

public class SDKDescriptor extends PropertiesDescriptor implements ISDKDescriptor {

    public SDKDescriptor(Properties properties, File folder) {
        super(properties, folder);
    }
}
