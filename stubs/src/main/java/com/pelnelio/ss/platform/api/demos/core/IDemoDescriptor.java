// Stand-in for the host platform: a demo (a prebuilt image) listed in a `.demos` file.
package com.pelnelio.ss.platform.api.demos.core;

import com.pelnelio.ss.platform.api.descriptor.core.property.IPropertyAccess;

public interface IDemoDescriptor {

    String getLabel();

    IPropertyAccess getPropertyAccess();
}
