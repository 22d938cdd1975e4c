// Stand-in for the host platform: validation issues sorted by kind.
package com.pelnelio.ss.framework.uc.core.api.validate;

import java.util.Collection;
import java.util.List;

public interface IApiTypedIssues {
    List<UnfulfilledIssue> unfulfilledIssues();

    List<ExclusivityIssue> exclusivityIssues();

    static IApiTypedIssues group(Collection<? extends ValidationIssue> issues) {
        return new Grouped(
                issues.stream().filter(UnfulfilledIssue.class::isInstance).map(UnfulfilledIssue.class::cast).toList(),
                issues.stream().filter(ExclusivityIssue.class::isInstance).map(ExclusivityIssue.class::cast).toList());
    }

    /** The issues of each kind, in their given order. */
    record Grouped(List<UnfulfilledIssue> unfulfilledIssues, List<ExclusivityIssue> exclusivityIssues)
            implements IApiTypedIssues {
    }
}
