/*
 * Reads option values and flags straight from a raw argument array. argValue scans left to right
 * and returns the first value found, accepting both "name value" and "name=value"; argToggle
 * reports whether any argument equals a name exactly.
 */
package com.pelnelio.uc.cli.internal.command.util;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

public final class OptionExtraction {

    private OptionExtraction() { }

    public static Optional<String> argValue(String[] args, ImmutableList<String> names) {
        for (int i = 0; i < args.length; i++) {
            String possibleValue = checkAndGetArg(args, i, names);
            if (possibleValue != null) {
                return Optional.of(possibleValue);
            }
        }
        return Optional.empty();
    }

    public static boolean argToggle(String[] args, ImmutableList<String> names) {
        for (int i = 0; i < args.length; i++) {
            for (String name : names) {
                // Only exact matches count, so "name=value" does not turn a toggle on.
                if (args[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String checkAndGetArg(String[] args, int index, ImmutableList<String> names) {
        for (String name : names) {
            // A bare name takes the next argument whatever it is, so ["--out", "--force"] gives
            // "--force".
            if (name.equals(args[index])) {
                // a bare option name as the last argument has no value
                return index + 1 < args.length ? args[index + 1] : null;
            } else if (args[index].startsWith(name + "=")) {
                return args[index].replace(name + "=", "");
            }
        }
        return null;
    }

}
