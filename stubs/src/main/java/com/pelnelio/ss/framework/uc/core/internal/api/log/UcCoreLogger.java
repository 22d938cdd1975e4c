// Stand-in for the host platform: the UC core's logger (a base logger, an override, and a short log call).
package com.pelnelio.ss.framework.uc.core.internal.api.log;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class UcCoreLogger {
    private static final IUnifiedLogger BASE = new BaseLogger(Logger.getLogger("com.pelnelio.ss.framework.uc.core"));
    private static final CoreLog LOG = new CoreLog();
    private static volatile IUnifiedLogger override;

    private UcCoreLogger() {
    }

    /**
     * The host's own log, never the console: the file ~/.uc/cli/logs/uc_core.log (uc_core.log.1 ... while another
     * process writes that one).
     */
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
            try {
                Path logs = Files.createDirectories(Path.of(System.getProperty("user.home"), ".uc", "cli", "logs"));
                FileHandler file = new FileHandler(logs.resolve("uc_core.log").toString(), 10_000_000, 1, true);
                file.setFormatter(new SimpleFormatter());
                logger.addHandler(file);
            } catch (IOException e) {
                // no log file: the records are dropped
            }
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
