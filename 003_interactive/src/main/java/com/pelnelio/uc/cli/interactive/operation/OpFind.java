/*
 * Implements the 'find' command, a plain text search over the components of the loaded framework.
 * perform passes the raw argument, the framework and the feedback to CliOperations.find, which
 * interprets any '-<meta>' flag and does the matching. printHelp explains the id and metadata
 * search forms.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.uc.cli.interactive.common.CliOperations;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;

import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public enum OpFind implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        // Assumes a framework is loaded; the context's framework holder is read without a presence
        // check.
        IUcFramework framework = context.framework().get().framework();
        CliOperations.find(input, framework, context.feedback(), context);
    }

    @Override
    public void printHelp(String input, InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        feedback.println("type 'find' and some text to find components whose id contains that text.");
        feedback.println("type 'find' and include '-<meta>' to search as specific part of metadata to contain that text.");
        feedback.println("Supported metadata: provides, tag, template_file, template_contribution");
        // Same coloured caveat as the filter help: the yellow part is reset to the default
        // foreground before the pointer to 'examine'.
        feedback.println(new AttributedStringBuilder().append("Remember that some components found ")
                .style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW)).append("may not have the searched metadata unconditionally. ")
                .style(AttributedStyle.DEFAULT.foregroundDefault()).append("Use the 'examine' command to verify.").toAnsi());
    }

    @Override
    public String id() {
        return "find";
    }

    @Override
    public String description() {
        return "find components based on a basic text-match query. ";
    }
}
