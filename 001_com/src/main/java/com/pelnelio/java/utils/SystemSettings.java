/*
 * Holds process-wide boolean switches as enum constants; each is false until set, and volatile
 * makes a set on one thread visible to later reads on others.
 */
package com.pelnelio.java.utils;

/** Process-wide switches. */
public enum SystemSettings {
    DISABLE_REPO_MANAGEMENT;

    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
