// Stand-in for the host platform: the UC core's logger (a base logger, an override, and a short log call).
package com.pelnelio.ss.framework.uc.core.internal.api.log;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class UcCoreLogger {
    private static final IUnifiedLogger BASE = new BaseLogger(Logger.getLogger("com.pelnelio.ss.framework.uc.core"));
    private static final CoreLog LOG = new CoreLog();
    private static volatile IUnifiedLogger override;

    private UcCoreLogger() {
    }

    /** The host's own log: records go to java.util.logging handlers configured for it, never the console. */
    public static IUnifiedLogger baseLogger() {
        return BASE;
    }

    /** The override when one is set, else the base logger. */
    public static IUnifiedLogger unifiedLogger() {
        IUnifiedLogger current = override;
        return current != null ? current : BASE;
    }

    public static void overrideLogger(IUnifiedLogger logger) {
        override = logger;
    }

    public static CoreLog logger() {
        return LOG;
    }

    /** Plain info lines into the current unified logger. */
    public static final class CoreLog {
        private CoreLog() {
        }

        public void log(String message) {
            unifiedLogger().internalInfo(message, null);
        }

        public void log(String message, Throwable throwable) {
            unifiedLogger().internalInfo(message, throwable);
        }
    }

    private static final class BaseLogger implements IUnifiedLogger {
        private final Logger logger;

        BaseLogger(Logger logger) {
            this.logger = logger;
            logger.setUseParentHandlers(false);
        }

        public void userMessage(String message, Throwable throwable) {
            logger.log(Level.INFO, message, throwable);
        }

        public void userWarning(String message, Throwable throwable) {
            logger.log(Level.WARNING, message, throwable);
        }

        public void userError(String message, Throwable throwable) {
            logger.log(Level.SEVERE, message, throwable);
        }

        public void internalInfo(String message, Throwable throwable) {
            logger.log(Level.INFO, message, throwable);
        }

        public void internalWarning(String message, Throwable throwable) {
            logger.log(Level.WARNING, message, throwable);
        }

        public void internalError(String message, Throwable throwable) {
            logger.log(Level.SEVERE, message, throwable);
        }
    }
}
