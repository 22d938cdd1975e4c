/*
 * Implements the 'deselect' command by passing its argument to CliSelector.handleSelection with
 * select set to false. That call unselects the named component, clears dependencies and reruns
 * auto-selection.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliSelector;

public enum OpDeselect implements ProjectOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        CliSelector.handleSelection(false, input, context);
    }

    @Override
    public String id() {
        return "deselect";
    }

    @Override
    public String description() {
        return "Deselect a component for the currently loaded project.";
    }
}
