// Stand-in for the host platform: a part (a device), known by its orderable part number.
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.PropertiesDescriptor;

import java.io.File;
import java.util.Properties;

public final class PartDescriptor extends PropertiesDescriptor implements IPartDescriptor {

    public PartDescriptor(String opn, File folder) {
        super(properties(opn), folder);
    }

    private static Properties properties(String id) {
        Properties properties = new Properties();
        properties.setProperty("id", id);
        properties.setProperty("label", id);
        properties.setProperty("version", "0.0.0");
        return properties;
    }
}
