/*
 * Narrows Operation to commands that need a project. canPerform is true only when both a framework
 * and a project are present, so perform can call get() on both Optionals once that check has
 * passed.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public interface ProjectOperation extends Operation {

    @Override
    default boolean canPerform(InteractiveSessionContext context) {
        if (context.framework().isPresent() && context.project().isPresent()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    default void requirements(InteractiveSessionContext context) {
        context.terminal().writer().println("A framework and project needs to be loaded.");
    }
}
