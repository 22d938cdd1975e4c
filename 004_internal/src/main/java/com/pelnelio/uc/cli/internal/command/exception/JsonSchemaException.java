/*
 * Servlet exception carrying only a message; it is not a UcException, so the exit-code mapper
 * yields -1.
 */
package com.pelnelio.uc.cli.internal.command.exception;

import jakarta.servlet.ServletException;

public class JsonSchemaException extends ServletException {
    private static final long serialVersionUID = 1L;
    public JsonSchemaException(String msg){
        super(msg);
    }
}
