/*
 * Prints every project type known to the project type manager to the CLI output, one per line
 * under a header, each with its id and matching keywords.
 */
package com.pelnelio.uc.cli.internal.util;

import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CliProjectUtility {

    /**
     * Prints all known project types to the CLI.
     */
    public static void printAllProjectTypes(final ICliOutput feedback) {
        feedback.out().println(formatAvailableProjectTypes(Arrays.asList(ProjectType.manager().getAllProjectTypes()))); 
    }

    public static String formatAvailableProjectTypes(final List<IProjectType> types) {
        // A type with id "web" and keywords "html" and "css" renders as " - web [html, css]";
        // lines are joined by the platform line separator, with none after the last.
        return "Available types: " + System.lineSeparator() + types.stream()
            .map(t -> " - " + t.getId() + " [" + t.matchingKeywords().stream().collect(Collectors.joining(", ")) + "]")
            .collect(Collectors.joining(System.lineSeparator()));
    }

}
