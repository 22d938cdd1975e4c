/*
 * Contract for interactive commands: an id, a description, and perform on the raw argument string.
 * Defaults print no help and allow running in any session state.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public interface Operation {

    void perform(String args, InteractiveSessionContext context);

    default void printHelp(String args, InteractiveSessionContext context) {
    }

    default boolean canPerform(InteractiveSessionContext context) {
        return true;
    }

    default void requirements(InteractiveSessionContext context) {
        context.terminal().writer().println("Always available");
    }

    String id();

    String description();

}
