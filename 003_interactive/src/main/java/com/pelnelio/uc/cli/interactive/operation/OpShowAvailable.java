/*
 * Lists what the loaded framework offers for generation, such as toolchains and project output
 * types. The shared extractor splits the argument string into words, which are passed with the
 * framework and the session feedback to the shared show-available routine. printHelp lists the
 * words it accepts.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.CliOperations;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;

public enum OpShowAvailable implements ProjectOperation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        // Passing new String[0] lets toArray allocate an array sized to the extracted list.
        String[] argsArray = com.pelnelio.uc.cli.interactive.common.CliUtility.extractArgs(args).toArray(new String[0]);
        CliOperations.showAvailable(argsArray, context.framework().get().framework(), context.feedback());

    }

    @Override
    public String id() {
        return "show_available";
    }

    @Override
    public String description() {
        return "Shows available objects for a generation, such as toolchains and output types.";
    }

    @Override
    public void printHelp(String args, InteractiveSessionContext context) {

        PrintWriter feedback =context.terminal().writer();
        feedback.println("You may include any or all of the following: ");
        feedback.println("'toolchain' show available toolchains");
        feedback.println("'project_types' show available project output types");

    }
}
