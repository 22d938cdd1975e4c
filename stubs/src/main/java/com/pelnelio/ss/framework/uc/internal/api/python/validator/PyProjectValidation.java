// Stand-in for the host platform: the project as Python validation scripts see it.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.PyTarget;

import java.util.stream.Stream;

/** Scripts call the snake_case members; the host adds its own issues (a Python error) and reads them all back. */
public interface PyProjectValidation {
    PyConfigurable config(String id);

    PyComponentId component(String id);

    boolean is_selected(String id);

    boolean is_provided(String id);

    void warning(String problem, PyTarget target, String desc, PyQuickFix quickfix);

    void error(String problem, PyTarget target, String desc, PyQuickFix quickfix);

    void genericError(ConfigValidationIssue issue);

    Stream<ConfigValidationIssue> getIssues();
}
