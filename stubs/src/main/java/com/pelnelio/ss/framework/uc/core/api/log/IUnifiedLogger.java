// Stand-in for the host platform: the logger of the UC framework; user messages are shown, internal ones only logged.
package com.pelnelio.ss.framework.uc.core.api.log;

import com.pelnelio.java.utils.enums.Severity;
import com.pelnelio.java.utils.log.ILogger;

public interface IUnifiedLogger extends ILogger {

    void userWarning(String message, Throwable throwable);

    void userError(String message, Throwable throwable);

    void internalInfo(String message, Throwable throwable);

    void internalWarning(String message, Throwable throwable);

    void internalError(String message, Throwable throwable);

    default void internalInfo(String message) {
        internalInfo(message, null);
    }

    /** Logs without showing anything to the user: each severity goes to its internal method. */
    @Override
    default void log(Severity severity, String message, Throwable throwable) {
        switch (severity) {
            case ERROR -> internalError(message, throwable);
            case WARNING -> internalWarning(message, throwable);
            default -> internalInfo(message, throwable);
        }
    }
}
