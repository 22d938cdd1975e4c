/*
 * Validates a single .slcc component file on its own, with no framework or project required. The
 * argument is resolved as a path against the session's current directory and handed to the shared
 * component validator, which reports through the session feedback. An empty argument only prints a
 * prompt for the path.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.google.common.base.Strings;
import com.pelnelio.uc.cli.interactive.common.CliOperations;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;
import java.nio.file.Path;

public enum OpValidate implements Operation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        if (Strings.isNullOrEmpty(args)) {
            context.terminal().writer().println("Please specify an .slcc path");
            return;
        }

        Path toRead = context.currentDirectory().resolve(args);

        CliOperations.validateComponent(toRead, context.feedback());

    }

    @Override
    public String id() {
        return "validate";
    }

    @Override
    public String description() {
        return "Validates an .slcc file by itself.";
    }

    @Override
    public void printHelp(String args, InteractiveSessionContext context) {

        PrintWriter feedback = context.terminal().writer();
        feedback.println("With no options, this is parsing a path, not a component.");

    }

}
