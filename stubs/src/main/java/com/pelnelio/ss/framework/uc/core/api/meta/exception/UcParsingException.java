// Stand-in for the host platform: a metadata file that cannot be read or parsed.
package com.pelnelio.ss.framework.uc.core.api.meta.exception;

import com.pelnelio.ss.framework.uc.core.api.exception.UcException;

public class UcParsingException extends UcException {

    private static final long serialVersionUID = 1L;

    public UcParsingException(String message) {
        super(message);
    }

    public UcParsingException(String message, int exitCode) {
        super(message, exitCode);
    }
}
