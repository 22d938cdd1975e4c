// Stand-in for the host platform: the global logging level of the UC framework.
package com.pelnelio.ss.framework.uc.core.api.log;

public enum UcLogging {
    SILENT, DEFAULT_LOGGING, DEBUG, TRACE;

    private static volatile UcLogging level = DEFAULT_LOGGING;
    private static volatile boolean logOnly;

    /** null (no level given) restores the default level. */
    public static void setLoggingLevel(UcLogging newLevel) {
        level = newLevel == null ? DEFAULT_LOGGING : newLevel;
    }

    /** Whether log output goes only to the log, not to the console. */
    public static void setLogOnly(boolean only) {
        logOnly = only;
    }

    /** Whether messages of the given level are logged at the current level. */
    public static boolean shouldLog(UcLogging messageLevel) {
        return level.ordinal() >= messageLevel.ordinal();
    }

    /** Timings are logged from DEBUG on. */
    public static boolean shouldLogTiming() {
        return shouldLog(DEBUG);
    }
}
