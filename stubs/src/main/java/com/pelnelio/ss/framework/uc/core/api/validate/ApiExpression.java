// Stand-in for the host platform: a conditional entry's condition, checked against a set of APIs.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;

import java.util.Set;
import java.util.stream.Collectors;

public final class ApiExpression {
    private final boolean satisfied;

    private ApiExpression(boolean satisfied) {
        this.satisfied = satisfied;
    }

    /** Holds when every condition API of the entry is among the given APIs. */
    public static ApiExpression create(IConditional<?> conditional, Set<ApiId> apis) {
        Set<String> ids = apis.stream().map(ApiId::id).collect(Collectors.toSet());
        return new ApiExpression(ids.containsAll(conditional.conditions()));
    }

    public boolean satisfied() {
        return satisfied;
    }
}
