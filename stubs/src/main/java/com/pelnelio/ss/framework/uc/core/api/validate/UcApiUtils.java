// Stand-in for the host platform: computes a selection's components and APIs (requires met by provides).
package com.pelnelio.ss.framework.uc.core.api.validate;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.IRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
        return calculateAllRequiredComponents(project, project.selectedComponents(), project.ucFramework());
    }

    /** @return the selection made of the given ids and everything they need */
    public static SelectedWithApis calculateAllRequiredComponents(IUcProject project,
            Stream<IConditional<String>> selected, IUcFramework framework) {
        List<IConditional<IUcComponent>> user = selected
                .flatMap(s -> framework.findComponent(s.data()).<IConditional<IUcComponent>>map(c -> new UcConditional<>(c, s.conditions())).stream())
                .toList();
        List<ApiPartaker> always = project == null ? List.of() : List.of(project);
        Map<String, IUcComponent> auto = new LinkedHashMap<>();
        while (true) {
            List<ApiPartaker> active = new ArrayList<>(always);
            Set<String> apis = provided(user, auto.values(), active);
            Set<String> activeIds = active.stream().map(ApiPartaker::id).collect(Collectors.toSet());
            Map<String, IUcComponent> added = new LinkedHashMap<>();
            for (ApiPartaker partaker : active) {
                satisfied(partaker.requiredApis(), ApiRule::getRequired, apis).map(r -> r.getApi().id()).filter(api -> !apis.contains(api))
                        .forEach(api -> {
                            List<IUcComponent> providers = framework.allComponents()
                                    .filter(c -> !activeIds.contains(c.id()) && providesApi(c, api, apis)).toList();
                            if (providers.size() == 1) {
                                added.putIfAbsent(providers.get(0).id(), providers.get(0));
                            }
                        });
            }
            if (added.isEmpty()) {
                List<IUcComponent> truly = active.stream().filter(IUcComponent.class::isInstance).map(IUcComponent.class::cast).toList();
                List<ApiPartaker> everything = new ArrayList<>(truly);
                everything.addAll(always);
                return new SelectedWithApis(truly, everything, totalApis(everything, apis));
            }
            auto.putAll(added);
        }
    }

    /**
     * The APIs the partakers provide, conditions met by what is provided: always and auto take part, each user entry
     * once its conditions are provided. active is filled with the partakers taking part, by id once each.
     */
    private static Set<String> provided(List<IConditional<IUcComponent>> user, Collection<IUcComponent> auto, List<ApiPartaker> active) {
        List<ApiPartaker> fixed = List.copyOf(active);
        Set<String> apis = new HashSet<>();
        while (true) {
            Map<String, ApiPartaker> taking = new LinkedHashMap<>();
            user.stream().filter(u -> apis.containsAll(u.conditions())).forEach(u -> taking.putIfAbsent(u.data().id(), u.data()));
            auto.forEach(c -> taking.putIfAbsent(c.id(), c));
            Set<String> next = Stream.concat(taking.values().stream(), fixed.stream())
                    .flatMap(p -> satisfied(p.providedApis(), ApiRule::getProvided, apis)).map(r -> r.getApi().id()).collect(Collectors.toSet());
            if (next.equals(apis)) {
                active.clear();
                active.addAll(taking.values());
                active.addAll(fixed);
                return apis;
            }
            apis.addAll(next);
        }
    }

    /** The rules whose conditions the APIs meet. */
    private static Stream<ApiRule> satisfied(Stream<ApiRule> rules, java.util.function.Function<ApiRule, IConditional<ApiId>> side,
            Set<String> apis) {
        return rules.filter(r -> apis.containsAll(side.apply(r).conditions()));
    }

    private static boolean providesApi(ApiPartaker partaker, String api, Set<String> apis) {
        return satisfied(partaker.providedApis(), ApiRule::getProvided, apis).anyMatch(r -> r.getApi().id().equals(api));
    }

    /** Each API the partakers provide (conditions met by apis) to its providers. */
    private static ImmutableSetMultimap<ApiId, ComponentRule> totalApis(Collection<? extends ApiPartaker> partakers, Set<String> apis) {
        ImmutableSetMultimap.Builder<ApiId, ComponentRule> total = ImmutableSetMultimap.builder();
        partakers.forEach(p -> satisfied(p.providedApis(), ApiRule::getProvided, apis).forEach(r -> total.put(r.getApi(), new ComponentRule(p, r))));
        return total.build();
    }

    /** The selection of exactly the given partakers (none added): what they provide, conditions met, to its providers. */
    static ImmutableSetMultimap<ApiId, ComponentRule> totalApisOf(Collection<? extends ApiPartaker> partakers) {
        List<ApiPartaker> active = new ArrayList<>(partakers);
        return totalApis(partakers, provided(List.of(), List.of(), active));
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
        Set<String> apis = makeRaw(totalApis.keySet());
        ImmutableSetMultimap.Builder<ApiId, ComponentRule> required = ImmutableSetMultimap.builder();
        partakers.forEach(p -> satisfied(p.requiredApis(), ApiRule::getRequired, apis).forEach(r -> required.put(r.getApi(), new ComponentRule(p, r))));
        return required.build();
    }

    /** @return the partakers that provide what the given one requires, with the rules they meet */
    public static ImmutableSetMultimap<ApiPartaker, ApiRule> whoIsNeeded(ApiPartaker partaker,
            ImmutableSetMultimap<ApiId, ComponentRule> totalApis, ImmutableSetMultimap<ApiId, ComponentRule> totalRequired) {
        ImmutableSetMultimap.Builder<ApiPartaker, ApiRule> needed = ImmutableSetMultimap.builder();
        totalRequired.entries().stream().filter(e -> e.getValue().component() == partaker)
                .forEach(e -> totalApis.get(e.getKey()).stream().filter(provider -> provider.component() != partaker)
                        .forEach(provider -> needed.put(provider.component(), provider.rule())));
        return needed.build();
    }

    /** @return the components that can still be added to the selection without an issue */
    public static FilterAccessibleResult filterAccessible(List<ApiPartaker> selected, List<IUcComponent> candidates,
            ImmutableSet<String> focusApis, Consumer<String> trace) {
        Set<String> selectedIds = selected.stream().map(ApiPartaker::id).collect(Collectors.toSet());
        Set<String> available = makeRaw(totalApisOf(selected).keySet());
        List<IUcComponent> exclusive = new ArrayList<>();
        List<IUcComponent> remaining = new ArrayList<>();
        for (IUcComponent candidate : candidates) {
            if (selectedIds.contains(candidate.id())) {
                continue;
            }
            List<String> clashing = candidate.providedApis().map(r -> r.getApi().id()).filter(available::contains).toList();
            if (clashing.isEmpty()) {
                remaining.add(candidate);
            } else {
                exclusive.add(candidate);
                clashing.stream().filter(focusApis::contains)
                        .forEach(api -> trace.accept("[" + api + "] " + candidate.id() + " is removed: the selection provides " + api + " already"));
            }
        }
        List<IUcComponent> unlocked = new ArrayList<>();
        boolean changed = true;
        for (int round = 1; changed; round++) {
            changed = false;
            for (IUcComponent candidate : remaining) {
                if (unlocked.contains(candidate) || !missingFor(candidate, available).isEmpty()) {
                    continue;
                }
                unlocked.add(candidate);
                changed = true;
                Set<String> own = ownApis(candidate, available);
                for (String api : own) {
                    if (available.add(api) && focusApis.contains(api)) {
                        trace.accept("[" + api + "] unlocked in round " + round + " by " + candidate.id());
                    }
                }
            }
        }
        ImmutableListMultimap.Builder<String, List<String>> locked = ImmutableListMultimap.builder();
        remaining.stream().filter(c -> !unlocked.contains(c)).forEach(candidate -> {
            List<String> missing = missingFor(candidate, available);
            candidate.providedApis().map(r -> r.getApi().id()).filter(api -> !available.contains(api)).distinct().forEach(api -> {
                locked.put(api, missing);
                if (focusApis.contains(api)) {
                    trace.accept("[" + api + "] stays locked: " + candidate.id() + " waits on " + String.join(", ", missing));
                }
            });
        });
        List<IUcComponent> accessible = new ArrayList<>(selected.stream().filter(IUcComponent.class::isInstance).map(IUcComponent.class::cast).toList());
        accessible.addAll(unlocked);
        return new FilterAccessibleResult(accessible, exclusive, locked.build());
    }

    /** What the component provides once taken in beside the APIs. */
    private static Set<String> ownApis(IUcComponent component, Set<String> apis) {
        Set<String> own = new HashSet<>();
        Set<String> with = new HashSet<>(apis);
        int size = -1;
        while (size != with.size()) {
            size = with.size();
            satisfied(component.providedApis(), ApiRule::getProvided, with).map(r -> r.getApi().id()).forEach(own::add);
            with.addAll(own);
        }
        return own;
    }

    /** The APIs the component requires (conditions met) that neither the APIs nor the component itself provide, sorted. */
    private static List<String> missingFor(IUcComponent component, Set<String> apis) {
        Set<String> with = new HashSet<>(apis);
        with.addAll(ownApis(component, apis));
        return satisfied(component.requiredApis(), ApiRule::getRequired, with).map(r -> r.getApi().id()).filter(api -> !with.contains(api))
                .distinct().sorted().toList();
    }

    /** @return for each unfulfilled issue, the groups of components that would fix it */
    public static ChoiceResult findChoices(List<UnfulfilledIssue> issues, IUcProject project) {
        SelectedWithApis selection = calculateSelected(project);
        Set<String> apis = makeRaw(selection.totalApis().keySet());
        Set<String> recommended = selection.trulySelected().stream()
                .flatMap(c -> satisfyConditionals(c.recommendations().stream(), selection.totalApis().keySet()))
                .map(IRecommendation::uniqueId).collect(Collectors.toSet());
        List<IUcComponent> all = project.ucFramework().allComponents().toList();
        Set<String> selectedIds = selection.trulySelected().stream().map(IUcComponent::id).collect(Collectors.toSet());
        Map<UnfulfilledIssue, Collection<Fix>> choices = new LinkedHashMap<>();
        for (UnfulfilledIssue issue : issues) {
            List<Fix> fixes = fixesFor(issue.failedId().id(), apis, selectedIds, all, MAX_CHOICE_DEPTH).stream()
                    .map(group -> new Fix(List.<ApiPartaker>copyOf(group), group.stream().anyMatch(c -> recommended.contains(c.id())))).distinct().toList();
            choices.put(issue, fixes);
        }
        return new ChoiceResult(totalRequired(selection.everythingSelected(), selection.totalApis()), choices);
    }

    private static final int MAX_CHOICE_DEPTH = 4;
    private static final int MAX_CHOICES = 200;

    /**
     * The groups of components that together provide api beside the APIs: a provider that clashes with none of them,
     * with a group for each API it still misses, as deep as depth.
     */
    private static List<Collection<IUcComponent>> fixesFor(String api, Set<String> apis, Set<String> chosen, List<IUcComponent> all, int depth) {
        List<Collection<IUcComponent>> fixes = new ArrayList<>();
        if (depth == 0) {
            return fixes;
        }
        for (IUcComponent provider : all) {
            Set<String> own = ownApis(provider, apis);
            if (chosen.contains(provider.id()) || !own.contains(api) || own.stream().anyMatch(apis::contains)) {
                continue;
            }
            Set<String> with = new HashSet<>(apis);
            with.addAll(own);
            Set<String> chosenWith = new HashSet<>(chosen);
            chosenWith.add(provider.id());
            List<Collection<IUcComponent>> groups = new ArrayList<>();
            groups.add(new java.util.LinkedHashSet<>(List.of(provider)));
            for (String missing : missingFor(provider, apis)) {
                List<Collection<IUcComponent>> sub = fixesFor(missing, with, chosenWith, all, depth - 1);
                List<Collection<IUcComponent>> combined = new ArrayList<>();
                for (Collection<IUcComponent> group : groups) {
                    for (Collection<IUcComponent> part : sub) {
                        if (combined.size() < MAX_CHOICES) {
                            Collection<IUcComponent> both = new java.util.LinkedHashSet<>(group);
                            both.addAll(part);
                            combined.add(both);
                        }
                    }
                }
                groups = combined;
            }
            fixes.addAll(groups);
        }
        return fixes;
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
        return calculateAllRequiredComponents(null, selected, framework);
    }
}
