// Stand-in for the host platform: a value that holds only when all its condition APIs are provided.
package com.pelnelio.ss.framework.uc.core.api;

import java.util.List;
import java.util.function.Function;

public interface IConditional<T> {

    T data();

    /** The API ids that must all be provided; empty when the value always holds. */
    List<String> conditions();

    default boolean isUnconditional() {
        return conditions().isEmpty();
    }

    default String conditionExpression() {
        return String.join(" and ", conditions());
    }

    default <U> IConditional<U> map(Function<? super T, ? extends U> mapper) {
        return new UcConditional<>(mapper.apply(data()), conditions());
    }

    static <T> IConditional<T> unconditional(T data) {
        return new UcConditional<>(data, List.of());
    }
}
