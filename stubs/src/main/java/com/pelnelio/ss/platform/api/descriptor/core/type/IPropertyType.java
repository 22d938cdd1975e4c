// Stand-in for the host platform: converts a descriptor property between its text and its value.
package com.pelnelio.ss.platform.api.descriptor.core.type;

import java.io.File;

public interface IPropertyType<T> {

    /** The value of the text; null text gives the empty value. */
    T convert(String text);

    String stringize(T value);

    /** As {@link #convert(String)} for text read from a file in {@code folder}. */
    default T convert(String text, File folder) {
        return convert(text);
    }
}
