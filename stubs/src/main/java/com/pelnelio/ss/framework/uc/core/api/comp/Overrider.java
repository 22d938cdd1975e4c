// Stand-in for the host platform: a value that replaces another component's overrideable value.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.Optional;
import java.util.function.Function;

/** Overrides what componentId (from extension "from", for one instance or all) offers under overrideId. */
public record Overrider<T>(String componentId, Optional<String> from, String overrideId, Optional<String> instance, T data) {

    public <U> Overrider<U> map(Function<? super T, ? extends U> mapper) {
        return new Overrider<>(componentId, from, overrideId, instance, mapper.apply(data));
    }
}
