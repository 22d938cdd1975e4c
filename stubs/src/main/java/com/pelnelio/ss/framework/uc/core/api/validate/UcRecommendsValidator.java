// Stand-in for the host platform: checks the recommendations of selected components.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class UcRecommendsValidator {
    private UcRecommendsValidator() {
    }

    /**
     * One issue for each selected instantiable component: a selection does not name its instances, so they must be
     * chosen in the project; the message gives the instance names that selected components recommend (conditions met
     * by the APIs), if any.
     */
    public static List<RecommendsIssue> checkRecommends(List<IUcComponent> selected, Set<String> totalApis) {
        List<RecommendsIssue> issues = new ArrayList<>();
        for (IUcComponent component : selected) {
            if (!component.instantiability().isInstantiable()) {
                continue;
            }
            List<String> recommended = selected.stream()
                    .flatMap(r -> UcApiUtils.satisfyConditionalsRaw(r.recommendations().stream(), totalApis)
                            .filter(rec -> rec.uniqueId().equals(component.id()))
                            .flatMap(rec -> rec.recommendedInstances().stream().map(inst -> inst + " (by " + r.displayableId() + ")")))
                    .distinct().toList();
            issues.add(new RecommendsIssue(component, component.displayableId() + " is instantiable, but no instance names are selected for it"
                    + (recommended.isEmpty() ? "; no selected component recommends any" : "; recommended: " + String.join(", ", recommended))));
        }
        return issues;
    }
}
