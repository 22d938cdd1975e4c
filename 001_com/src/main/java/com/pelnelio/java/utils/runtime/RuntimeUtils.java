package com.pelnelio.java.utils.runtime;

public final class RuntimeUtils {

    private static final boolean JUNIT = StackWalker.getInstance().walk(
        frames -> frames.anyMatch(f -> f.getClassName().startsWith("org.junit.")));

    private RuntimeUtils() {
    }

    public static void setHeadless(boolean headless) {
        System.setProperty("java.awt.headless", Boolean.toString(headless));
    }

    /** @return true when the code was first loaded from a JUnit test */
    public static boolean isJUnitRunning() {
        return JUNIT;
    }
}
