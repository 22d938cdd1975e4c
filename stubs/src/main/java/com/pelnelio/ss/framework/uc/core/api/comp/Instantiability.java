// Stand-in for the host platform: whether a component is used in named instances, and their name prefix.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class Instantiability {

    private final String prefix;

    /** prefix null: not instantiable. */
    public Instantiability(String prefix) {
        this.prefix = prefix;
    }

    public boolean isInstantiable() {
        return prefix != null;
    }

    /** The prefix of instance names; empty when not instantiable. */
    public Optional<String> prefix() {
        return Optional.ofNullable(prefix);
    }

    /** Every instance name that some component of the framework recommends for the component. */
    public static List<RecommendedInstance> calculateRecommendedInstances(IUcComponent component, IUcFramework framework) {
        List<RecommendedInstance> found = new ArrayList<>();
        framework.allComponents().forEach(recommender -> recommender.recommendations().stream().map(IConditional::data)
                .filter(rec -> rec.uniqueId().equals(component.id()))
                .forEach(rec -> rec.recommendedInstances().forEach(inst -> found.add(new RecommendedInstance(inst, recommender)))));
        return found;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Instantiability i && Objects.equals(prefix, i.prefix);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(prefix);
    }

    @Override
    public String toString() {
        return prefix == null ? "not instantiable" : "instantiable with prefix " + prefix;
    }
}
