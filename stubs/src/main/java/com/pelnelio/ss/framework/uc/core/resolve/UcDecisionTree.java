// Stand-in for the host platform: the choices that would fix a project's validation issues, under the older package layout.
package com.pelnelio.ss.framework.uc.core.resolve;

import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UnfulfilledIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Each issue about an eligible API with the groups of components that would fix it (none for an exclusivity issue). */
public final class UcDecisionTree {

    private final Map<ValidationIssue, List<UcApiUtils.Fix>> choices;

    private UcDecisionTree(Map<ValidationIssue, List<UcApiUtils.Fix>> choices) {
        this.choices = choices;
    }

    /** The tree of the issues about the APIs that eligible accepts. */
    public static UcDecisionTree fromIssues(List<ValidationIssue> issues, IUcProject project, Predicate<ApiId> eligible) {
        List<ValidationIssue> kept = issues.stream()
                .filter(issue -> !(issue instanceof ApiValidationIssue api) || eligible.test(api.failedId())).toList();
        List<UnfulfilledIssue> unfulfilled = kept.stream().filter(UnfulfilledIssue.class::isInstance).map(UnfulfilledIssue.class::cast).toList();
        Map<UnfulfilledIssue, Collection<UcApiUtils.Fix>> fixes = unfulfilled.isEmpty() ? Map.of()
                : UcApiUtils.findChoices(unfulfilled, project).choices();
        Map<ValidationIssue, List<UcApiUtils.Fix>> choices = new LinkedHashMap<>();
        kept.forEach(issue -> choices.put(issue, fixes.getOrDefault(issue, List.of()).stream().sorted().toList()));
        return new UcDecisionTree(choices);
    }

    /** Each issue with the fixes it has. */
    Map<ValidationIssue, List<UcApiUtils.Fix>> choices() {
        return choices;
    }

    public Model model() {
        return () -> {
            List<String> lines = new ArrayList<>();
            choices.forEach((issue, fixes) -> {
                lines.add(issue.message());
                if (fixes.isEmpty()) {
                    lines.add("  no selection fixes it");
                }
                fixes.forEach(fix -> lines.add("  - " + fix.selections().stream().map(ApiPartaker::displayableId).collect(Collectors.joining(" & "))
                        + (fix.recommended() ? " (recommended)" : "")));
            });
            return String.join(System.lineSeparator(), lines);
        };
    }

    /** The tree's choices as text. */
    public interface Model {
        String toPrettyString();
    }
}
