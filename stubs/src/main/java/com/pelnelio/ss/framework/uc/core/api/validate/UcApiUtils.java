// Stand-in for the host platform: computes a selection's components and APIs (requires met by provides).
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UcApiUtils {
    private UcApiUtils() {
    }

    /** @return the user and auto selected components of the project, with the APIs they provide */
    public static SelectedWithApis calculateSelected(IUcProject project) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the selection made of the given ids and everything they need */
    public static SelectedWithApis calculateAllRequiredComponents(IUcProject project,
            Stream<IConditional<String>> selected, IUcFramework framework) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the data of the entries whose conditions are all among the API ids */
    public static <T> Stream<T> satisfyConditionalsRaw(Stream<? extends IConditional<? extends T>> entries,
            Set<String> apis) {
        return entries.filter(e -> apis.containsAll(e.conditions())).map(IConditional::data);
    }

    /** @return the data of the entries whose conditions are all among the APIs */
    public static <T> Stream<T> satisfyConditionals(Stream<? extends IConditional<? extends T>> entries,
            Set<ApiId> apis) {
        return satisfyConditionalsRaw(entries, makeRaw(apis));
    }

    public static Set<String> makeRaw(Set<ApiId> apis) {
        return apis.stream().map(ApiId::id).collect(Collectors.toSet());
    }

    /** @return every API the components provide, conditions ignored, to its providers */
    public static ImmutableSetMultimap<ApiId, ComponentRule> totalApisUnconditional(List<IUcComponent> components) {
        ImmutableSetMultimap.Builder<ApiId, ComponentRule> apis = ImmutableSetMultimap.builder();
        for (IUcComponent component : components) {
            component.providedApis().forEach(rule -> apis.put(rule.getApi(), new ComponentRule(component, rule)));
        }
        return apis.build();
    }

    /** @return every API the partakers require, to the partaker and rule requiring it */
    public static ImmutableSetMultimap<ApiId, ComponentRule> totalRequired(Collection<? extends ApiPartaker> partakers,
            ImmutableSetMultimap<ApiId, ComponentRule> totalApis) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the partakers that provide what the given one requires, with the rules they meet */
    public static ImmutableSetMultimap<ApiPartaker, ApiRule> whoIsNeeded(ApiPartaker partaker,
            ImmutableSetMultimap<ApiId, ComponentRule> totalApis, ImmutableSetMultimap<ApiId, ComponentRule> totalRequired) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return the components that can still be added to the selection without an issue */
    public static FilterAccessibleResult filterAccessible(List<ApiPartaker> selected, List<IUcComponent> candidates,
            ImmutableSet<String> focusApis, Consumer<String> trace) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** @return for each unfulfilled issue, the groups of components that would fix it */
    public static ChoiceResult findChoices(List<UnfulfilledIssue> issues, IUcProject project) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** A selection: the selected components, everything taking part, and each provided API to its providers. */
    public record SelectedWithApis(List<IUcComponent> trulySelected, List<ApiPartaker> everythingSelected,
            ImmutableSetMultimap<ApiId, ComponentRule> totalApis) {
        public Stream<IUcComponent> trulySelectedStream() {
            return trulySelected.stream();
        }
    }

    /** The required APIs of a selection, and the fixes for each unfulfilled issue. */
    public record ChoiceResult(ImmutableSetMultimap<ApiId, ComponentRule> requiredApis,
            Map<UnfulfilledIssue, Collection<Fix>> choices) {
    }

    /** One group of partakers that together fix an issue; recommended ones sort first. */
    public record Fix(List<ApiPartaker> selections, boolean recommended) implements Comparable<Fix> {
        @Override
        public int compareTo(Fix other) {
            if (recommended != other.recommended) {
                return recommended ? -1 : 1;
            }
            return key().compareTo(other.key());
        }

        private String key() {
            return selections.stream().map(ApiPartaker::displayableId).collect(Collectors.joining(" & "));
        }
    }

    // Members the uc> console (003) calls.
    /** @return the selection made of the given component ids of the framework */
    public static SelectedWithApis calculateSelected(Stream<IConditional<String>> selected, IUcFramework framework) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
