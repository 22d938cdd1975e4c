// Stand-in for the host platform: an API provided by more than one selected partaker.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.Collection;
import java.util.stream.Collectors;

public record ExclusivityIssue(ApiPartaker partaker, ApiId failedId, ApiRule failedRule,
        Collection<ComponentRule> exclusiveSatisfiers) implements ApiValidationIssue {
    @Override
    public String message() {
        return partaker.displayableId() + " provides " + failedId.id() + ", which is also provided by "
                + exclusiveSatisfiers.stream().map(r -> r.component().displayableId()).collect(Collectors.joining(", "));
    }
}
