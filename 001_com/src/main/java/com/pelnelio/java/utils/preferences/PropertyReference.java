package com.pelnelio.java.utils.preferences;

/** A named property whose value has the given type. */
public record PropertyReference<T>(String name, Class<T> type) {
}
