// Stand-in for the host platform: a selection problem about one API of one partaker.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;

public interface ApiValidationIssue extends ValidationIssue {
    ApiPartaker partaker();

    ApiId failedId();
}
