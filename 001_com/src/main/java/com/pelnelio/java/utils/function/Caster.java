package com.pelnelio.java.utils.function;

import java.util.function.Supplier;

public class Caster<T> {
    private Class<T> clazz;

    private Caster(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> Caster<T> with(Class<T> clazz) {
        return new Caster<>(clazz);
    }

    /**
     * Returns null for a null input and for an object of another type, never throwing
     * ClassCastException.
     */
    public T cast(Object o) {
        if (clazz.isInstance(o)) {
            return clazz.cast(o);
        } else {
            return null;
        }
    }

    public T cast(Supplier<Object> supplier) {
        return cast(supplier.get());
    }
}
