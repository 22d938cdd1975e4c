package com.pelnelio.uc.cli.internal.product;

/**
 * Any other exception to command processing that the internal logger cannot be guaranteed to print
 * in an appropriate format.
 */
public class DaemonStartupException extends RuntimeException {
    /** Generated serial version UID */
    private static final long serialVersionUID = 301644646246037372L;

    /**
     * Normal constructor.
     * 
     * @param msg Message to print
     */
    public DaemonStartupException(String msg) {
        super(msg);
    }

    /**
     * Constructor to wrap cause around daemon startup failure.
     * 
     * @param msg Message to print
     * @param t Daemon startup cause
     */
    public DaemonStartupException(String msg, Throwable t) {
        // Keeps t as the cause so its stack trace prints beneath this message. Unchecked, so
        // callers need not declare it.
        super(msg, t);
    }
}
