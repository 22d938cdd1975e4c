/*
 * Reports validation problems for the loaded project. It first lets the project auto-select its
 * non-hardware APIs, then validates the project against the loaded framework. Each issue message
 * is printed through the shared list printer, or "No Issues" is printed when there are none.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.ss.framework.uc.api.project.UcHardwareComponentMapper;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

public enum OpIssues implements ProjectOperation {

    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {
        // Selection runs before validation, so the issues describe the project after non-hardware
        // APIs have been chosen.
        context.project().get().project().autoSelect(
                api -> !UcHardwareComponentMapper.isHardwareApi(api)
        );
        // Both Optionals are read with get(), so this relies on the ProjectOperation check that a
        // framework and a project are loaded.
        List<ValidationIssue> issues = UcApiValidator.validate(context.framework().get().framework(), context.project().get().project()).collect(Collectors.toList());

        PrintWriter feedback = context.terminal().writer();

        if (!issues.isEmpty()) {
            com.pelnelio.uc.cli.interactive.common.CliUtility.printStringsNicely(issues.stream().map(ValidationIssue::message).collect(Collectors.toList())
                    , context.terminal().writer()
                    , context
            );
        } else {
            feedback.println("No Issues");
        }
    }

    @Override
    public String id() {
        return "issues";
    }

    @Override
    public String description() {
        return "Shows all issues, if any, for the current project.";
    }

}
