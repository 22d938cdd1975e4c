/*
 * Narrows Operation to commands that need a framework. canPerform checks only that a framework is
 * present, so a project may be absent.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public interface SdkOperation extends Operation {

    @Override
    default boolean canPerform(InteractiveSessionContext context) {
        return context.framework().isPresent();
    }

    @Override
    default void requirements(InteractiveSessionContext context) {
        context.terminal().writer().println("A framework needs to be loaded.");
    }

}
