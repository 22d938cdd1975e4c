// Stand-in for the host platform: finds unfulfilled and exclusive APIs in a selection.
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import com.google.common.collect.ImmutableSetMultimap;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class UcApiValidator {
    private UcApiValidator() {
    }

    /** @return the issues of the project's selection; empty when it is valid */
    public static Stream<ApiValidationIssue> validate(IUcFramework framework, IUcProject project) {
        UcApiUtils.SelectedWithApis selection = UcApiUtils.calculateAllRequiredComponents(project, project.selectedComponents(), framework);
        return issues(selection.everythingSelected(), selection.totalApis());
    }

    /** @return the issues of the selection; empty when it is valid */
    public static Stream<ApiValidationIssue> validate(ValidationContext context) {
        return issues(context.selected(), UcApiUtils.totalApisOf(context.selected()));
    }

    /**
     * Unfulfilled: an API a partaker requires (conditions met) that none provides. Exclusivity: an API that more
     * than one partaker provides, reported on its first provider.
     */
    private static Stream<ApiValidationIssue> issues(List<ApiPartaker> partakers, ImmutableSetMultimap<ApiId, ComponentRule> totalApis) {
        Set<String> apis = UcApiUtils.makeRaw(totalApis.keySet());
        List<ApiValidationIssue> issues = new ArrayList<>();
        for (ApiPartaker partaker : partakers) {
            partaker.requiredApis().filter(r -> apis.containsAll(r.getRequired().conditions())).map(ApiRule::getApi)
                    .filter(api -> !apis.contains(api.id())).distinct().forEach(api -> issues.add(new UnfulfilledIssue(partaker, api)));
        }
        for (ApiId api : totalApis.keySet()) {
            List<ComponentRule> providers = totalApis.get(api).stream().filter(r -> !r.rule().providedMultiple()).toList();
            if (providers.stream().map(r -> r.component().id()).distinct().count() > 1) {
                ComponentRule first = providers.get(0);
                issues.add(new ExclusivityIssue(first.component(), api, first.rule(),
                        providers.stream().filter(r -> !r.component().id().equals(first.component().id())).toList()));
            }
        }
        return issues.stream();
    }
}
