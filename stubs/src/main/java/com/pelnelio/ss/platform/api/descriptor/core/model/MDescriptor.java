// Stand-in for the host platform: a template descriptor (name, label, description, properties).
package com.pelnelio.ss.platform.api.descriptor.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MDescriptor {

    private final Map<String, String> properties = new LinkedHashMap<>();
    private String name;
    private String label;
    private String description;

    MDescriptor() {
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
