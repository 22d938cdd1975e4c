/*
 * Implements the 'filter' command, which evaluates a metadata expression over the components of
 * the loaded framework. perform hands the raw expression, the framework and the feedback to
 * CliFilter.filterAndPrint, which parses, matches and prints. printHelp repeats the description
 * and warns that a match may rest on conditional metadata.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.uc.cli.interactive.common.CliFilter;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;

import java.io.PrintWriter;

import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public enum OpFilter implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        // Assumes a framework is already loaded in the session; there is no presence check before
        // get().
        IUcFramework framework = context.framework().get().framework();
        CliFilter.filterAndPrint(input, framework, context.feedback(), context);
    }

    @Override
    public void printHelp(String input, InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        feedback.println(description());
        feedback.println();
        // The caveat is styled yellow, then the style is reset to the default foreground so the
        // closing pointer to 'examine' prints in the normal colour.
        feedback.println(new AttributedStringBuilder().append("Remember that some components found ")
                .style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW)).append("may not have the searched metadata unconditionally. ")
                .style(AttributedStyle.DEFAULT.foregroundDefault()).append("Use the 'examine' command to verify.").toAnsi());
    }


    @Override
    public String id() {
        return "filter";
    }

    @Override
    public String description() {
        return "filter components using a custom expression. " +
                "Expression are of a form 'key=value' " +
                "where key is a metadata piece (provides, name, category) and value is text to search in that key. " +
                "This expression supports 'and', 'or', and parenthesis for order of operations.";
    }
}
