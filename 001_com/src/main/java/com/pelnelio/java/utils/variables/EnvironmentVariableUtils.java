/*
 * Reads an environment variable and gives the default only when it is unset; a variable set to ""
 * returns "".
 */
package com.pelnelio.java.utils.variables;

public final class EnvironmentVariableUtils {

    private EnvironmentVariableUtils() {
    }

    public static String getOrDefault(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }
}
