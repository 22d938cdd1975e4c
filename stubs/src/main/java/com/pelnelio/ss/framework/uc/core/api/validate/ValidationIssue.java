// Stand-in for the host platform: a problem found when validating a selection.
package com.pelnelio.ss.framework.uc.core.api.validate;

public interface ValidationIssue {
    String message();
}
