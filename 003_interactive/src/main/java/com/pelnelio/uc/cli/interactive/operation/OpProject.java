/*
 * Views or loads the session project. With no argument it prints the loaded project's name, or
 * says none is loaded. With an argument it resolves a path, loads the file with the loaded
 * framework, and on success stores it in the session together with that path. A load failure is
 * printed and logged, and the previous project stays in place.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliProject;

import java.io.PrintWriter;
import java.nio.file.Path;

public enum OpProject implements SdkOperation {
    INSTANCE;

    @Override
    public void perform(String args, InteractiveSessionContext context) {

        PrintWriter feedback = context.terminal().writer();

        if (Strings.isNullOrEmpty(args)) {
            feedback.println(context.project()
                    .map(proj -> "Loaded " + proj.project().name())
                    .orElse("No project loaded")
            );
        } else {
            // Relative arguments are resolved from the session directory, not the JVM working
            // directory; an absolute argument replaces the base entirely.
            Path projFile = context.currentDirectory().resolve(args);
            CliUtility.loadProject(
                    projFile
                    , context.framework().get().framework()
            )
                    .mapError(issue -> {
                        feedback.println("Could not load project: " + issue.getMessage());
                        Log.warning(issue.getMessage(), issue);
                    })
                    .ifPresent(proj -> {
                        // The file path is stored with the project so that a later save writes
                        // back to this same file.
                        context.setProject(new CliProject(proj, projFile));
                        feedback.println("Project loaded! " + proj.name());
                    });
        }

    }

    @Override
    public String id() {
        return "project";
    }

    @Override
    public String description() {
        return "View or load an .slcp project file.";
    }

}
