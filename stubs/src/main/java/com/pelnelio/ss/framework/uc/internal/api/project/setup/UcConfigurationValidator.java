// Stand-in for the host platform: runs the components' Python validation scripts on a project's configuration.
package com.pelnelio.ss.framework.uc.internal.api.project.setup;

import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyProjectValidation;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class UcConfigurationValidator {
    private UcConfigurationValidator() {
    }

    /** configDirectory may be null: the values then come from the SDK's configuration files. */
    public static Stream<ConfigValidationIssue> validate(IUcProject project, Path configDirectory, IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static Stream<ConfigValidationIssue> customValidate(List<ValidationScript> scripts, Set<ValidationScript> libraries,
            PyProjectValidation project, IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
