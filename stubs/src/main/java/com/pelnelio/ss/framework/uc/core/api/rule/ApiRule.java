// Stand-in for the host platform: one provided or one required API of a partaker, possibly conditional.
package com.pelnelio.ss.framework.uc.core.api.rule;

import com.pelnelio.ss.framework.uc.core.api.IConditional;

import java.util.Objects;

public final class ApiRule {

    // Exactly one of the two is set.
    private final IConditional<ApiId> provided;
    private final IConditional<ApiId> required;
    private final boolean providedMultiple;

    private ApiRule(IConditional<ApiId> provided, IConditional<ApiId> required, boolean providedMultiple) {
        this.provided = provided;
        this.required = required;
        this.providedMultiple = providedMultiple;
    }

    public static ApiRule provided(IConditional<ApiId> api) {
        return new ApiRule(api, null, false);
    }

    public static ApiRule required(IConditional<ApiId> api) {
        return new ApiRule(null, api, false);
    }

    public boolean isProvided() {
        return provided != null;
    }

    public IConditional<ApiId> getProvided() {
        return provided;
    }

    public IConditional<ApiId> getRequired() {
        return required;
    }

    /** The API the rule is about, provided or required. */
    public ApiId getApi() {
        return isProvided() ? provided.data() : required.data();
    }

    /** Whether other partakers may provide the same API too. */
    public boolean providedMultiple() {
        return providedMultiple;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApiRule r && Objects.equals(provided, r.provided) && Objects.equals(required, r.required)
                && providedMultiple == r.providedMultiple;
    }

    @Override
    public int hashCode() {
        return Objects.hash(provided, required, providedMultiple);
    }

    @Override
    public String toString() {
        return (isProvided() ? "provides " : "requires ") + getApi();
    }
}
