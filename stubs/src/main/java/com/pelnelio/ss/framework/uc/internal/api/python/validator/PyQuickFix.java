// Stand-in for the host platform: the values a Python validator suggests to fix an issue.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

public final class PyQuickFix {
    private final List<String> suggestedValues;
    private final ImmutableListMultimap<String, String> otherVariables;

    public PyQuickFix(List<String> suggestedValues, Multimap<String, String> otherVariables) {
        this.suggestedValues = List.copyOf(suggestedValues);
        this.otherVariables = ImmutableListMultimap.copyOf(otherVariables);
    }

    public List<String> suggestedValues() {
        return suggestedValues;
    }

    public Multimap<String, String> otherVariablesMulti() {
        return otherVariables;
    }
}
