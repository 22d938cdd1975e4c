// Stand-in for the host platform: the selections that solve a decision tree, under the older package layout.
package com.pelnelio.ss.framework.uc.core.resolve;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Solution {

    private final List<AutoSelect> solutions;

    private Solution(List<AutoSelect> solutions) {
        this.solutions = solutions;
    }

    /**
     * The choices of the tree that have only one option (the name's spelling is the host's): the component of that
     * option that provides the issue's API is selected (what it needs in turn is left to autoselection).
     */
    public static Solution unambigiousSolution(UcDecisionTree tree) {
        Map<String, AutoSelect> selections = new LinkedHashMap<>();
        tree.choices().forEach((issue, fixes) -> {
            if (fixes.size() == 1 && issue instanceof ApiValidationIssue api) {
                fixes.get(0).selections().stream().filter(IUcComponent.class::isInstance).map(IUcComponent.class::cast)
                        .filter(component -> component.providedApis().anyMatch(rule -> rule.getApi().id().equals(api.failedId().id())))
                        .forEach(component -> selections.putIfAbsent(component.id(), new AutoSelect(true, component)));
            }
        });
        return new Solution(List.copyOf(selections.values()));
    }

    public Stream<AutoSelect> solutions() {
        return solutions.stream();
    }
}
