/*
 * Groups two values as a value object whose equality, hash code and text come from both elements;
 * null elements are allowed throughout.
 */
package com.pelnelio.java.utils;

import java.util.Objects;

/** An immutable pair of two values, readable as fields or through accessors. */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern accepts a Pair of any type arguments, so Pair.of(1, "a") equals any other
        // Pair whose elements are 1 and "a".
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // For example, Pair.of(1, null) prints as "(1, null)".
        return "(" + first + ", " + second + ")";
    }
}
