/*
 * Answers questions about the host from JVM system properties: the operating-system family from
 * os.name, read and lowercased once at class load, and the word size from os.arch, read on each
 * call.
 */
package com.pelnelio.java.utils;

import java.io.File;
import java.util.Locale;

/** Facts about the machine this runs on. */
public final class HostUtils {

    /**
     * The ROOT locale keeps the lowercasing independent of the default locale; a missing property
     * becomes "", so each OS check then returns false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private HostUtils() {
    }

    public static File userHomeFile() {
        return new File(System.getProperty("user.home"));
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isOSX() {
        return OS.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    public static boolean is32Bit() {
        // Both checks can be false: an os.arch without "64" that is not x86, i386 to i686 or arm
        // counts as neither.
        return !is64Bit() && System.getProperty("os.arch", "").matches("x86|i[3-6]86|arm");
    }
}
