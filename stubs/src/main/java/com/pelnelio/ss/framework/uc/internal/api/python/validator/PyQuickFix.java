// Stand-in for the host platform: the values a Python validator suggests to fix an issue.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Made by scripts: PyQuickFix(["16"], {"OTHER_DEFINE": ["1", "2"]}); values are kept as text. */
public final class PyQuickFix {
    private final List<String> suggestedValues;
    private final ImmutableListMultimap<String, String> otherVariables;

    public PyQuickFix(List<?> suggestedValues, Map<?, ? extends Collection<?>> otherVariables) {
        this.suggestedValues = suggestedValues.stream().map(String::valueOf).toList();
        ImmutableListMultimap.Builder<String, String> others = ImmutableListMultimap.builder();
        otherVariables.forEach((define, values) -> values.forEach(value -> others.put(String.valueOf(define), String.valueOf(value))));
        this.otherVariables = others.build();
    }

    public List<String> suggestedValues() {
        return suggestedValues;
    }

    public Multimap<String, String> otherVariablesMulti() {
        return otherVariables;
    }
}
