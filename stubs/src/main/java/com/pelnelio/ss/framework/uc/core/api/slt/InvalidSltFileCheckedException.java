// Stand-in for the host platform: an .slconf file that cannot be read.
package com.pelnelio.ss.framework.uc.core.api.slt;

public class InvalidSltFileCheckedException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSltFileCheckedException(String message) {
        super(message);
    }

    public InvalidSltFileCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
