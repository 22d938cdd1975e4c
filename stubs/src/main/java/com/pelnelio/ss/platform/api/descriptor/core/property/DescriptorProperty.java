// Stand-in for the host platform: a named descriptor property and the type of its value.
package com.pelnelio.ss.platform.api.descriptor.core.property;

import com.pelnelio.ss.platform.api.descriptor.core.type.IPropertyType;

/** Read from a descriptor file under the key {@code prop.<name>}. */
public record DescriptorProperty<T>(String name, IPropertyType<T> type) {
}
