// Stand-in for the host platform: the choices that would fix a project's validation issues, under the older package layout.
package com.pelnelio.ss.framework.uc.core.resolve;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;

import java.util.List;
import java.util.function.Predicate;

public final class UcDecisionTree {

    private UcDecisionTree() {
    }

    /** The tree of the issues about the APIs that eligible accepts. */
    public static UcDecisionTree fromIssues(List<ValidationIssue> issues, IUcProject project, Predicate<ApiId> eligible) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public Model model() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The tree's choices as text. */
    public interface Model {
        String toPrettyString();
    }
}
