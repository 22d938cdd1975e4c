/*
 * Receives each log message with its severity and an optional throwable.
 */
package com.pelnelio.java.utils.log;

import com.pelnelio.java.utils.enums.Severity;

public interface ILogger {

    void log(Severity severity, String message, Throwable throwable);
}
