// Stand-in for the host platform: one issue a Python configuration validator reports.
package com.pelnelio.ss.framework.uc.api.python.validator;

import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyQuickFix;

import java.util.Optional;

public final class ConfigValidationIssue {
    public enum ErrorType {
        /** Reported by a script through warning or error. */
        STANDARD,
        /** A script that raised a Python error (or could not be read). */
        PYTHON_ERROR
    }

    public enum Severity {
        INFO, WARNING, ERROR
    }

    private final ErrorType type;
    private final String problem;
    private final PyTarget where;
    private final String description;
    private final PyQuickFix quickfix;
    private final Severity severity;

    public ConfigValidationIssue(ErrorType type, String problem, PyTarget where, String description, PyQuickFix quickfix, Severity severity) {
        this.type = type;
        this.problem = problem;
        this.where = where;
        this.description = description;
        this.quickfix = quickfix;
        this.severity = severity;
    }

    public ErrorType type() {
        return type;
    }

    public String problem() {
        return problem;
    }

    public PyTarget where() {
        return where;
    }

    public String description() {
        return description;
    }

    public Optional<PyQuickFix> quickfix() {
        return Optional.ofNullable(quickfix);
    }

    public Severity severity() {
        return severity;
    }

    /** "SEVERITY -- where: problem", and " -> description" on a second line when there is one. */
    public String message() {
        StringBuilder sb = new StringBuilder().append(severity).append(" -- ");
        if (where != null) {
            sb.append(where.message()).append(": ");
        }
        sb.append(problem);
        if (description != null && !description.isEmpty()) {
            sb.append(System.lineSeparator()).append(" -> ").append(description);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return message();
    }
}
