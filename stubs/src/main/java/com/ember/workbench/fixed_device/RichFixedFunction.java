// Stand-in for the host platform: a fixed function as the workbench lists it, with its id, labels and icon.
package com.ember.workbench.fixed_device;

import java.net.URL;
import java.util.List;

public class RichFixedFunction {

    private final String id;
    private final List<?> items;
    private final FixedDeviceType type;
    private final IFixedFunction function;
    private final String label;
    private final String description;
    private final URL icon;
    private final Object data;
    private final boolean flag;

    public RichFixedFunction(String id, List<?> items, FixedDeviceType type, IFixedFunction function,
            String label, String description, URL icon, Object data, boolean flag) {
        this.id = id;
        this.items = items;
        this.type = type;
        this.function = function;
        this.label = label;
        this.description = description;
        this.icon = icon;
        this.data = data;
        this.flag = flag;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public IFixedFunction function() {
        return function;
    }
}
