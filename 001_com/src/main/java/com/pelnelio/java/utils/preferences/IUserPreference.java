package com.pelnelio.java.utils.preferences;

public interface IUserPreference {

    public static enum Type {
        INT, BOOL, RGB, STRING, FONT
    }

    public IPreferences preferenceStore();

    public String name();

    public int defaultIntValue();

    public String defaultStringValue();

    public boolean defaultBoolValue();

    public Type type();

    /**
     * The key starts with the runtime class's toString, such as "class " plus its name, so
     * renaming or moving the implementor orphans stored values.
     */
    public default String key() {
        return getClass() + "." + name();
    }

    /**
     * Every typed accessor uses the same key(), so each preference has one stored entry whatever
     * type it is read as.
     */
    public default void intSet(int value) {
        preferenceStore().putInt(key(), value);
    }

    public default int intValue() {
        return preferenceStore().getInt(key(), defaultIntValue());
    }

    public default void boolSet(boolean value) {
        preferenceStore().putBoolean(key(), value);
    }

    public default boolean boolValue() {
        return preferenceStore().getBoolean(key(), defaultBoolValue());
    }

    public default void stringSet(String value) {
        preferenceStore().put(key(), value);
    }

    public default String stringValue() {
        return preferenceStore().get(key(), defaultStringValue());
    }
}
