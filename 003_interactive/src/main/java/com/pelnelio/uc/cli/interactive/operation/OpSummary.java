/*
 * Prints the components selected in the loaded project. By default only components the user chose
 * are kept; the exact argument "-dependencies" also keeps automatically resolved ones.
 * Unconditional selections are printed as plain names. Conditional ones are printed afterwards
 * under a heading, each with its condition expression.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

public enum OpSummary implements ProjectOperation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        PrintWriter feedback = context.terminal().writer();

        // Only an exact match counts; any other argument, including one with surrounding spaces,
        // gives the user-selected view.
        boolean includeDeps = "-dependencies".equals(args);

        IUcProject project = context.project().get().project();

        List<IConditional<String>> components = context.project().get().project()
                .selectedComponents()
                .filter(sel -> includeDeps ? true : (project.selectionMetaFor(sel.data()).who().isUserSelected()))
                .collect(Collectors.toList());

        List<String> componentsRaw = components
                .stream()
                .filter(IConditional::isUnconditional)
                .map(IConditional::data)
                .collect(Collectors.toList());

        List<String> componentsWithConditions = components
                .stream()
                .filter(cond -> !cond.isUnconditional())
                .map(OpSummary::renderComponent)
                .collect(Collectors.toList());

        com.pelnelio.uc.cli.interactive.common.CliUtility.printStringsNicely(componentsRaw, context.terminal().writer(), context);

        if (!componentsWithConditions.isEmpty()) {
            feedback.println("Some components are selected conditionally: ");
            com.pelnelio.uc.cli.interactive.common.CliUtility.printStringsNicely(
                    componentsWithConditions
                    , context.terminal().writer()
                    , context
            );
        }
    }

    /**
     * Left-aligns the name in a 20-character field so the conditions line up; name "foo" with
     * condition "x" renders as "[foo", then 17 spaces, then " | x]". Longer names are not
     * truncated.
     */
    private static String renderComponent(IConditional<String> sel) {
        return String.format("[%-20s | %s]", sel.data(), sel.conditionExpression());
    }

    @Override
    public String id() {
        return "summary";
    }

    @Override
    public String description() {
        return "View all user selected components in a project.";
    }

    @Override
    public void printHelp(String args, InteractiveSessionContext context) {

        PrintWriter writer = context.terminal().writer();
        writer.println("use -dependencies to include in the summary automatically resolved dependencies.");

    }

}
