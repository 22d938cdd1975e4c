/*
 * Applies a select or deselect command to the loaded project. The first word of the argument names
 * the component, which must exist in the framework. That component is recorded as user-selected,
 * auto-selection runs, and the project is marked dirty for saving.
 */
package com.pelnelio.uc.cli.interactive.internal;

import com.google.common.base.Strings;
import com.pelnelio.ss.framework.uc.api.project.UcHardwareComponentMapper;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.comp.SelectionMeta;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;
import java.util.Optional;

public class CliSelector {

    public static void handleSelection(boolean select, String input, InteractiveSessionContext context) {
        // Callers must already have a project and a framework loaded. These asserts are checked
        // only when the JVM runs with assertions enabled.
        assert context.project().isPresent();
        assert context.framework().isPresent();
        PrintWriter feedback = context.terminal().writer();
        String selection = CliUtility.extractCommand(input).first();
        if (Strings.isNullOrEmpty(selection)) {
            feedback.println("Syntax: 'select <component>', specify a component to select.");
            return;
        }
        IUcFramework framework = context.framework().get().framework();
        IUcProject project = context.project().get().project();
        Optional<IUcComponent> componentOpt = framework.findComponent(ComponentId.get(selection));
        if (!componentOpt.isPresent()) {
            feedback.println(selection + " does not exist");
            return;
        }
        project.select(select, componentOpt.get().id(), SelectionMeta.USER_SELECTED);
        // Only a deselect clears the project's dependencies before the auto-selection below.
        if (!select) {
            project.clearDependencies();
        }
        // Auto-selection runs after both select and deselect. The filter excludes any candidate
        // that UcHardwareComponentMapper reports as a hardware API.
        project.autoSelect(t -> !UcHardwareComponentMapper.isHardwareApi(t));
        context.setProjectDirty(true);
    }
}
