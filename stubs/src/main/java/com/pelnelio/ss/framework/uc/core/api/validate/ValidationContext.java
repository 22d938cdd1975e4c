// Stand-in for the host platform: the partakers a validation looks at.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;

import java.util.Collection;
import java.util.List;

public record ValidationContext(List<ApiPartaker> selected) {
    public static ValidationContext fromSelected(Collection<? extends ApiPartaker> selected) {
        return new ValidationContext(List.copyOf(selected));
    }
}
