/*
 * Implements the 'editor' command, which opens a framework component in an external editor or
 * manages that editor's settings. perform forwards the whole argument, the loaded framework and
 * the session feedback to CliEditor.handleEditorCommand, which does all parsing and work.
 * printHelp lists the accepted forms.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.uc.cli.interactive.common.CliEditor;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;

public enum OpEditor implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        // Reads the framework with get() and no presence check, so a framework must be loaded
        // before perform runs.
        CliEditor.handleEditorCommand(input, context.framework().get().framework(), context.feedback(), context);
    }

    @Override
    public String id() {
        return "editor";
    }

    @Override
    public String description() {
        return "opens the configured external editor against a component so that it may be edited";
    }

    @Override
    public void printHelp(String input, InteractiveSessionContext context) {
        PrintWriter writer = context.terminal().writer();
        // This is help text only; the flags it lists are interpreted by CliEditor, not here.
        writer.println("call 'editor' with the name (id) of a component to open the external editor.");
        writer.println("this command likely requires more configuration than others: ");
        writer.println("'editor -set path <app_path>' will specifiy which editor to open.");
        writer.println("Use 'editor -clear path' to remove the entry.");
        writer.println("Use 'editor -supported' for a list of known supported applications. You may still use an app not on the list, but success is less guaranteed.");
        writer.println("Use 'editor -current' to determine which editor if any is used now.");
        writer.println("Opening an editor will be done in a separate process and not affect this session.");
    }
}
