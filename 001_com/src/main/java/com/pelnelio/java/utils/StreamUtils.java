package com.pelnelio.java.utils;

import java.util.stream.Stream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** @return an iterable that can be walked once, over the stream */
    public static <T> Iterable<T> iterableOf(Stream<T> stream) {
        return stream::iterator;
    }
}
