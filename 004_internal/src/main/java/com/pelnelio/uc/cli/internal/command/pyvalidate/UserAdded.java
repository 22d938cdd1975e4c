/*
 * Represents an API added by hand on the command line as a dependency participant that provides
 * exactly that one API, unconditionally, and requires nothing. Every instance reports the same
 * fixed id and label, has no selectable value and declares no conflicts, so instances differ only
 * by the API they provide.
 */
package com.pelnelio.uc.cli.internal.command.pyvalidate;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IConflict;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.Optional;
import java.util.stream.Stream;

public final class UserAdded implements ApiPartaker {
    private final String addedApi;
    private final ApiRule rule;

    public UserAdded(String api) {
        this.addedApi = api;
        // The rule is built once here, so rule() and providedApis() hand out the same object.
        this.rule = ApiRule.provided(IConditional.unconditional(ApiId.make(this.addedApi)));
    }

    public ApiRule rule() {return rule;}

    public Stream<ApiRule> providedApis() {
        return Stream.of(rule);
    }

    @Override
    public Stream<ApiRule> requiredApis() {
        return Stream.empty();
    }

    @Override
    public String id() {
        return "cli-defined";
    }

    public String label() {
        return "CLI Defined";
    }

    public Optional<String> selectable() {
        return Optional.empty();
    }

    public ImmutableList<IConditional<IConflict>> conflicts() {
        return ImmutableList.of();
    }
}
