// Stand-in for the host platform: finds unfulfilled and exclusive APIs in a selection.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.util.stream.Stream;

public final class UcApiValidator {
    private UcApiValidator() {
    }

    /** @return the issues of the project's selection; empty when it is valid */
    public static Stream<ApiValidationIssue> validate(IUcFramework framework, IUcProject project) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the issues of the selection; empty when it is valid */
    public static Stream<ApiValidationIssue> validate(ValidationContext context) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
