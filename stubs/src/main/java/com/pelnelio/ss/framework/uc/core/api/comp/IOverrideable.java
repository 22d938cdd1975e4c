// Stand-in for the host platform: a value that other components may override under an override id.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.function.Function;

public interface IOverrideable<T> {

    T data();

    /** "" when the value cannot be overridden. */
    String overrideId();

    default <U> IOverrideable<U> map(Function<? super T, ? extends U> mapper) {
        return new UcOverrideable<>(mapper.apply(data()), overrideId());
    }
}
