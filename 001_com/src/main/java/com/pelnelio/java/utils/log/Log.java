/*
 * Static logging entry points that all forward to one replaceable ILogger. Each helper fixes the
 * severity and passes a null throwable when none is given; until setLogger installs another
 * logger, messages go to standard error.
 */
package com.pelnelio.java.utils.log;

import com.pelnelio.java.utils.enums.Severity;

/** The process log: messages go to the logger that is set, to standard error until one is. */
public final class Log {

    /**
     * Prints "SEVERITY: message" to standard error, followed by the stack trace when there is one.
     */
    private static final ILogger STDERR = (severity, message, throwable) -> {
        System.err.println(severity + ": " + message);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    };

    /**
     * Volatile, so a logger set on one thread is used by later calls on other threads.
     */
    private static volatile ILogger logger = STDERR;

    private Log() {
    }

    public static void setLogger(ILogger newLogger) {
        // Null restores the standard-error logger, so the logger is never null.
        logger = newLogger == null ? STDERR : newLogger;
    }

    public static void info(String message) {
        logger.log(Severity.INFO, message, null);
    }

    public static void info(String message, Throwable throwable) {
        logger.log(Severity.INFO, message, throwable);
    }

    public static void warning(String message) {
        logger.log(Severity.WARNING, message, null);
    }

    public static void warning(String message, Throwable throwable) {
        logger.log(Severity.WARNING, message, throwable);
    }

    public static void error(String message) {
        logger.log(Severity.ERROR, message, null);
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a throwable without a message into the text "null" instead of
        // passing a null message.
        logger.log(Severity.ERROR, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(String message, Throwable throwable) {
        logger.log(Severity.ERROR, message, throwable);
    }
}
