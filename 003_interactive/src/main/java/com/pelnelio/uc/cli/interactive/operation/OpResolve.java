/*
 * Declares the resolve command as a ProjectOperation, so canPerform reports it runnable only when
 * both a framework and a project are loaded.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public enum OpResolve implements ProjectOperation {

    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {
    }

    @Override
    public String id() {
        return "resolve";
    }

    @Override
    public String description() {
        return "attempts to resolve automatically any issues in the current project.";
    }

}
