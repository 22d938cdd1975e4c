// Stand-in for the host platform: the issues found by SDK-wide checks, by kind.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import java.util.List;
import java.util.Map;

public record SdkValidationResult(Map<ValidationType, List<SdkValidationIssue>> issues) {
    public boolean passed() {
        return issues.values().stream().allMatch(List::isEmpty);
    }

    public List<SdkValidationIssue> isssuesForType(ValidationType type) {
        return issues.getOrDefault(type, List.of());
    }
}
