package com.pelnelio.uc.cli.interactive.common;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.TemplateContribution;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;

/**
 * Larger CLI operations that don't easily fit in any one session.
 * 
 */
public class CliOperations {

    /**
     * An enum of all known the possible available values of interesting stuff.
     * 
     */
    public enum ShowAvailable {
        TOOLCHAIN, OUTPUT_TYPE
    }

    /**
     * Validate the slcc data.
     * 
     * @param slccFile  the slcc file in question.
     * @param feedback  the CLI feedback mechanism
     */
    public static void validateComponent(Path slccFile, CliOutput feedback) {
        // A missing path or a directory is reported on err and the method returns before any
        // parsing, so no results header is printed on out.
        if (!Files.exists(slccFile)) {
            feedback.err.println(slccFile + " not found.");
            return;
        }
        if (Files.isDirectory(slccFile)) {
            feedback.err.println(slccFile + " not a file.");
            return;
        }

        SlccParser parser = new SlccParser(DefaultMetaPathResolver.fromFile(slccFile));
        // A new engine is made on each call, so issues left over from earlier validations never
        // appear in this report.
        IMetaParseEngine slccOnlyEngine = UcFactory.parseEngine(1);
        try {
            // An IOException from parsing skips the whole report: it goes to err and to the log,
            // and no header is printed.
            final UcComponent comp = parser.parse(slccOnlyEngine, UcFactory.source(slccFile));
            feedback.out.println("--- Results for " + comp.id() + " --- ");
            // A file that is clean prints one "No issues detected" line. Otherwise errors are
            // listed first, then warnings, and either block can appear alone.
            if (!slccOnlyEngine.hasError() && !slccOnlyEngine.hasWarnings()) {
                feedback.out.println(" No issues detected");
            } else {
                if (slccOnlyEngine.hasError()) {
                    feedback.out.println(" - Errors");
                    slccOnlyEngine.errors().forEach(issue -> feedback.out.println(issue));
                }

                if (slccOnlyEngine.hasWarnings()) {
                    feedback.out.println("- Warnings");
                    slccOnlyEngine.warnings().forEach(issue -> feedback.out.println(issue));
                }
            }
        } catch (UcParsingException e) {
            feedback.err.println("Deeper issue with component file: " + e.getMessage());
            Log.error(e.getMessage(), e);
        }
    }

    /**
     * Show the available stuff.
     * 
     * @param raw       the list of arguments to interpret into things to show.
     * @param framework the current framework instance.
     * @param feedback  the CLI feedback mechanism.
     * @return status code indicating what we should do after this operations
     */
    public static int showAvailable(String[] raw, IUcFramework framework, CliOutput feedback) {
        // An empty argument list is the only case that returns -1. Unrecognised arguments are
        // reported but still end in EXIT_OK.
        if (raw.length == 0) {
            feedback.err.println("Must provide one or all of: toolchains, project_types");
            return -1;
        }

        for (final String arg : raw) {
            // Matching ignores case, and arguments are handled in order. Repeating "toolchains"
            // prints the list twice, and a bad argument does not stop the ones after it.
            switch (arg.toLowerCase()) {
                case "toolchains":
                    CliUtility.printAvailableToolchains(framework, feedback);
                    break;

                case "project_types":
                    CliUtility.printAllProjectTypes(feedback);
                    break;

                default:
                    feedback.err.println(arg + " not recognised. Only " + "toolchains, project_types" + " allowed.");
            }
        }

        return IApplication.EXIT_OK;
    }

    /**
     * Execute a find operation.
     * 
     * @param possibleArgs      the arguments that follow the sub command.
     * @param framework         the current {@link IUcFramework}.
     * @param feedback          the CLI feedback mechanism.
     * @param interactiveSession the interactive session whose terminal width lays out the results, or null
     */
    public static void find(String possibleArgs, IUcFramework framework, CliOutput feedback,
            InteractiveSessionContext interactiveSession) {
        // Null and empty input are both rejected here, before any search runs.
        if (Strings.isNullOrEmpty(possibleArgs)) {
            feedback.err.println("Find requires either a single parameter to search by id, "
                    + "or an indicator of which metadata to search: ");
            feedback.err.println("-provides, -tag, -template_file, -template_contribution");
            return;
        }

        // By default a bare argument is matched as a substring of each component id.
        Function<IUcComponent, String> convert = (component -> component.id());

        // this converts some specific indicator of stuff to search into a function to search
        if (possibleArgs.startsWith("-")) {
            // Only the first space splits the flag from the search text. For "-tag foo bar" the
            // flag is "-tag" and the text is "foo bar". A flag with no text leaves possibleArgs
            // empty, and String.contains("") is always true, so every stock component matches.
            Pair<String, String> searchPair = CliUtility.extractCommand(possibleArgs);
            String searchFor = searchPair.first();
            possibleArgs = searchPair.second();

            switch (searchFor) {
                case "-provides":
                    // Values are joined with single spaces, so a term can match across two values.
                    // For example, ids "x_a" and "b_y" become "x_a b_y", which contains "a b".
                    convert = component -> component.providedApis().map(ApiRule::getProvided)
                            .map(IConditional::data).map(ApiId::id).collect(Collectors.joining(" "));
                    break;
                case "-requires":
                    convert = component -> component.requiredApis().map(ApiRule::getRequired)
                            .map(IConditional::data).map(ApiId::id).collect(Collectors.joining(" "));
                    break;
                case "-tag":
                    convert = component -> component.tags().stream().collect(Collectors.joining(" "));
                    break;
                case "-template_file":
                    convert = component -> component.templateFiles().stream()
                            .map(IConditional::data).map(Path::getFileName).map(Path::toString)
                            .collect(Collectors.joining(" "));
                    break;
                case "-template_contribution":
                    convert = component -> component.templateContributions().stream()
                            .map(IConditional::data).map(TemplateContribution::name)
                            .collect(Collectors.joining(" "));
                    break;

                // An unknown flag prints a message and returns without searching.
                default:
                    feedback.err.println(searchFor
                            + " is either not recognised metadata, or it has no " + "defined "
                            + "search logic currently.");
                    return;
            }

        }

        // by default we search by ID or what was encoded into the given command process

        List<IUcComponent> found = search(possibleArgs, framework, convert);
        if (found.isEmpty()) {
            feedback.out.println("No results");
        } else {
            // Results are always listed by component id, whatever metadata was matched.
            List<String> results = found.stream().map(component -> component.id()).collect(Collectors.toList());

            // interactiveSession may be null. In that case the column width comes from a system
            // terminal.
            CliUtility.printStringsNicely(results, feedback.out, interactiveSession);
        }
    }

    /**
     * Perform a search using the specified data type and converter.
     * 
     * @param args      the ultimate thing to search the data for.
     * @param framework the current framework.
     * @param converter the working converter.
     * @return the list of components matching the search data.
     */
    private static List<IUcComponent> search(String args, IUcFramework framework,
            Function<IUcComponent, String> converter) {
        // Only stock components are searched, and the substring match is case-sensitive.
        return framework.stockComponents().filter(component -> converter.apply(component).contains(args))
                .collect(Collectors.toList());
    }

}
