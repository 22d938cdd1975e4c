// Stand-in for the host platform: checks the recommendations of selected components.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.util.List;
import java.util.Set;

public final class UcRecommendsValidator {
    private UcRecommendsValidator() {
    }

    public static List<RecommendsIssue> checkRecommends(List<IUcComponent> selected, Set<String> totalApis) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
