package com.pelnelio.uc.cli.internal.command.exception;

import com.pelnelio.ss.framework.uc.core.api.exception.UcException;

/**
 * All SLCLI exceptions should extend this if they do not have a more specific purpose. Exceptions that extend this
 * class will have their message printed out, but no stack trace printed.
 * 
 * Anything extending {@link UcException} but NOT this class will have a stack trace logged.
 */
public abstract class CliMessageOnlyException extends UcException {
    private static final long serialVersionUID = -6343555254665379468L;

    /**
     * Protected so that each subclass fixes its own message and exit code.
     */
    protected CliMessageOnlyException(String msg, int exitCode) {
        super(msg, exitCode);
    }
}
