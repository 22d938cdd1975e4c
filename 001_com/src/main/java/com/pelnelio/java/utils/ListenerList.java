/*
 * Keeps listeners in a copy-on-write list, so an iteration walks a snapshot and may run while
 * other threads add or remove listeners.
 */
package com.pelnelio.java.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** A thread-safe list of listeners, each held once. */
public class ListenerList<T> implements Iterable<T> {

    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        // Equality decides duplicates: adding an equal listener again leaves the list unchanged.
        listeners.addIfAbsent(listener);
    }

    public void remove(T listener) {
        listeners.remove(listener);
    }

    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }
}
