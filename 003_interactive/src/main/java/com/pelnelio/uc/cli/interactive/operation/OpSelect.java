/*
 * Selects a component in the loaded project. The whole argument string is passed unparsed to the
 * shared selector routine, with true as its first argument, and dependency handling is left to
 * that routine.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliSelector;

public enum OpSelect implements ProjectOperation {

    INSTANCE;

    @Override
    public void perform(String toSelect, InteractiveSessionContext context) {
        CliSelector.handleSelection(true, toSelect, context);
    }

    @Override
    public String id() {
        return "select";
    }

    @Override
    public String description() {
        return "Select a component for the currently loaded project. Dependencies relevant to the component will automatically be brought in.";
    }


}
