/*
 * Checks whether the loaded project can be resolved by passing it and the session feedback to the
 * shared solve-and-report routine. The argument string is ignored.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

public enum OpValidateProject implements ProjectOperation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {
        CliUtility.solveAndReport(context.project().get().project(), context.feedback());
    }

    @Override
    public String id() {
        return "validate_project";
    }

    @Override
    public String description() {
        return "Determines if a project can be resolved, and if not shows raw solution trees to help diagnose why.";
    }

}
