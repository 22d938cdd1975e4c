// Stand-in for the host platform: a required API that no selected partaker provides.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;

public record UnfulfilledIssue(ApiPartaker partaker, ApiId failedId) implements ApiValidationIssue {
    @Override
    public String message() {
        return partaker.displayableId() + " requires " + failedId.id() + ", which nothing provides";
    }
}
