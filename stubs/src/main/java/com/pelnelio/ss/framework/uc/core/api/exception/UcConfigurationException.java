// Stand-in for the host platform: a request that does not fit the project or SDK configuration.
package com.pelnelio.ss.framework.uc.core.api.exception;

public class UcConfigurationException extends UcException {

    private static final long serialVersionUID = 1L;

    public UcConfigurationException(String message) {
        super(message);
    }

    public UcConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
