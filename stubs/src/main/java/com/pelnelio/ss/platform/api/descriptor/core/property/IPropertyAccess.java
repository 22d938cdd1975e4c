// Stand-in for the host platform: raw string access to a descriptor's properties.
package com.pelnelio.ss.platform.api.descriptor.core.property;

import com.pelnelio.java.utils.preferences.PropertyReference;

public interface IPropertyAccess {

    /** The raw value of the property; empty when it is not set. */
    String getValueString(PropertyReference<?> property);
}
