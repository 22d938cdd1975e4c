// Stand-in for the host platform: the unchecked error of the UC framework, with the exit code it ends a command with.
package com.pelnelio.ss.framework.uc.core.api.exception;

public class UcException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_EXIT_CODE = -1;

    private final int exitCode;

    public UcException(String message) {
        this(message, null, DEFAULT_EXIT_CODE);
    }

    public UcException(String message, int exitCode) {
        this(message, null, exitCode);
    }

    public UcException(String message, Throwable cause) {
        this(message, cause, DEFAULT_EXIT_CODE);
    }

    public UcException(Throwable cause) {
        this(cause.getMessage(), cause, DEFAULT_EXIT_CODE);
    }

    public UcException(String message, Throwable cause, int exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int exitCode() {
        return exitCode;
    }
}
