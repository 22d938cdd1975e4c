/*
 * Bundles a mutable project with the immutable list of parse issues found while producing it, so
 * callers can carry both together and check hasIssues() before using the project.
 */
package com.pelnelio.uc.cli.internal.command.model;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;

public final class ProjectContainer {
    private final IUcProjectMutable project;
    private final ImmutableList<ParseIssue> issues;

    public ProjectContainer(IUcProjectMutable project, ImmutableList<ParseIssue> issues) {
        this.project = project;
        this.issues = issues;
    }

    public IUcProjectMutable project() {return project;}

    public ImmutableList<ParseIssue> issues() {return issues;}

    /**
     * Requires a non-null issues list.
     */
    public boolean hasIssues() {return !issues.isEmpty();}
}
