/*
 * Implements the 'examine' command. The whole argument is treated as a component id and looked up
 * in the loaded framework. A match is rendered in colour to the terminal; otherwise a not-found
 * message is printed.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.ss.framework.uc.core.comp.ComponentId;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.uc.cli.interactive.common.ComponentRender;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.util.Optional;

public enum OpExamine implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        IUcFramework framework = context.framework().get().framework();
        // The whole input becomes the id, so 'examine foo bar' looks up 'foo bar' rather than
        // 'foo'.
        Optional<IUcComponent> found = framework.findComponent(ComponentId.get(input));
        found.ifPresent(comp -> ComponentRender.renderComponent(comp, new ComponentRender.PrintOptions().useColour(true), context.terminal().writer()));
        if (!found.isPresent()) {
            context.terminal().writer().println("Component " + input + " not in framework.");
        }
    }

    @Override
    public String id() {
        return "examine";
    }

    @Override
    public String description() {
        return "Provides detail about a given component.";
    }

}
