// Stand-in for the host platform: a demo read from a `.demos` file.
package com.pelnelio.ss.platform.api.demos.core;

import com.pelnelio.java.utils.preferences.PropertyReference;
import com.pelnelio.ss.platform.api.descriptor.core.property.CoreProperties;
import com.pelnelio.ss.platform.api.descriptor.core.property.IPropertyAccess;

import java.io.File;
import java.util.Map;

/** The properties by name as the file has them; the installation path, when the file has none, is the file's folder. */
record DemoDescriptor(String name, String label, String description, Map<String, String> properties, File folder)
        implements IDemoDescriptor, IPropertyAccess {

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public IPropertyAccess getPropertyAccess() {
        return this;
    }

    @Override
    public String getValueString(PropertyReference<?> property) {
        if (property.equals(CoreProperties.INSTALLATION_PATH) && !properties.containsKey(property.name())) {
            return folder.getAbsolutePath();
        }
        return properties.getOrDefault(property.name(), "");
    }
}
