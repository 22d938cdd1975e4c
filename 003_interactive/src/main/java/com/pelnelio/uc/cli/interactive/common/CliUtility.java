package com.pelnelio.uc.cli.interactive.common;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.project.api.core.type.ProjectType;
import com.pelnelio.ss.framework.uc.api.project.UcHardwareComponentMapper;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.core.UcProject;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.parse.SlcpParser;
import com.pelnelio.ss.framework.uc.core.resolve.AutoSelect;
import com.pelnelio.ss.framework.uc.core.resolve.Solution;
import com.pelnelio.ss.framework.uc.core.resolve.UcDecisionTree;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.interactive.persist.PersistEntrySet;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * Utilities for the CLI.
 * 
 * 
 */
public class CliUtility {

    /**
     * Get the current working directory.
     * 
     * @return the working directory.
     */
    public static Path workingDirectory() {
        // This reads user.dir at call time, so it follows any change made to that property.
        return Paths.get(System.getProperty("user.dir"));
    }

    /**
     * Extract the command structure from the input line.
     * 
     * @param line the line to process.
     * @return the command snipped without any extra space.
     */
    public static Pair<String, String> extractCommand(String line) {
        // The line is split at the first space only. "find -tag a" gives ("find", "-tag a"). A
        // line with no space gives (line, "").
        int sep = line.indexOf(SEPARATOR);
        // line is just command, no args
        if (sep == -1) {
            return Pair.of(line, "");
        }

        // line actually has arguments - split them out
        assert line.length() > sep + 1 : "Input should have been trimmed -- command ends with just a " + "space!";

        // + 1 because need to avoid space
        return Pair.of(line.substring(0, sep), line.substring(sep + 1));
    }

    /**
     * This is an int so that String.indexOf(int) can search for the character.
     */
    private final static int SEPARATOR = ' ';

    /**
     * Split the arguments into discretes and trim any extra.
     * 
     * @param line the line to split.
     * @return the list of args in order.
     */
    public static List<String> extractArgs(String line) {
        return ARGS_SPLITTER.splitToList(line);
    }

    /**
     * Empty entries are dropped: "a,,b" gives ["a", "b"], " a , b" gives ["a", "b"] and "" gives [].
     */
    public final static Splitter CSV_SPLITTER = PersistEntrySet.CSV_SPLITTER;

    /**
     * Runs of spaces produce no empty arguments: "a   b" gives ["a", "b"].
     */
    public final static Splitter ARGS_SPLITTER = Splitter.on(' ').trimResults().omitEmptyStrings();

    /**
     * Load the project from the file system.
     * 
     * @param projFile  the project file.
     * @param framework the current framework.
     * @return the loaded project model.
     */
    public static Result<IUcProjectMutable, IOException> loadProject(Path projFile, IUcFramework framework) {
        try {
            // make sure it exists
            if (!Files.exists(projFile)) {
                return Result
                        .err(new IOException("Cannot load project file that doesn't exist: " + projFile));
            }
            // check if parent folder exists
            Path projFileResolved = projFile.isAbsolute() ? projFile : projFile.toAbsolutePath();
            Path parent = projFileResolved.getParent();
            if (parent == null) {
                // getParent is null only for a root path. This throw is caught below and returned
                // as an err.
                throw new IOException("Cannot get parent folder for slcp file " + projFileResolved);
            }

            SlcpParser parser = SlcpParser.fromProject(UcProject.empty(framework),
                    DefaultMetaPathResolver.fromFile(parent));
            IMetaParseEngine engine = UcFactory.parseEngine(1);

            IUcProjectMutable proj = parser.parse(engine, UcFactory.source(projFileResolved));
            // Auto-selection at load time covers non-hardware APIs only.
            proj.autoSelect(t -> !UcHardwareComponentMapper.isHardwareApi(t));

            return Result.ok(proj);
        } catch (IOException e) {
            return Result.err(e);
        }
    }

    /**
     * 
     * Solves and reports the compliance of the project definitions.
     * 
     * solveAndReport</br>
     * - has decision tree? --> not invalid, ambiguous, or unsolvable</br>
     * - else try to solve</br>
     * -- has decision tree? --> ambiguous, or unsolvable; else invalid </br>
     * - otherwise valid</br>
     * 
     * @param project  the project model.
     * @param feedback the CLI feedback mechanism.
     */
    public static void solveAndReport(IUcProject project, CliOutput feedback) {
        // If the project validates cleanly, nothing is solved and the currently selected
        // components are printed.
        List<ValidationIssue> initialIssues = UcApiValidator
                .validate(project.ucFramework(), project).collect(Collectors.toList());
        if (initialIssues.isEmpty()) {
            feedback.out.println("Validation shows no issues! The following components will make up the project: ");
            project.selectedComponents()
                    .forEach(condition -> feedback.out.println(condition));
            return;
        }

        UcDecisionTree initialTree = UcDecisionTree.fromIssues(initialIssues, project,
                t -> !UcHardwareComponentMapper.isHardwareApi(t));
        // Only the unambiguous solution from the decision tree is applied.
        Solution solveAttempt = Solution.unambigiousSolution(initialTree);

        // have to get this before the solver takes effect
        UcApiUtils.SelectedWithApis calculationResult = UcApiUtils.calculateSelected(project.selectedComponents(),
                project.ucFramework());
        List<AutoSelect> newlySelected = new ArrayList<>();
        // The project is changed in place. These selections stay on the caller's project even when
        // it turns out invalid.
        solveAttempt.solutions().forEach(sol -> {
            newlySelected.add(sol);
            project.setComponent(sol.select(), sol.component().id());
        });

        // A second validation after the auto-selections decides whether the project is now valid.
        List<ValidationIssue> unfixableIssues = UcApiValidator
                .validate(project.ucFramework(), project).collect(Collectors.toList());
        if (unfixableIssues.isEmpty()) {
            // alright, we have a valid project and we solved it! We have all the data we need
            feedback.out.println("Validation shows easily correctable autoselections");
            feedback.out.println(" == Already selected ==");
            calculationResult.trulySelected().stream().map(IUcSharedMetadata::name).forEach(name -> feedback.out
                    .println(name));
            feedback.out.println();
            feedback.out.println(" == Dependencies brought in ==");
            newlySelected.stream().map(CliUtility::selectionEntry).forEach(entry -> feedback.out.println(entry));
        } else {
            // well, it is invalid
            feedback.out.println("Project is invalid.");
            feedback.out.println("Already selected: ");
            calculationResult.trulySelected().stream().map(IUcSharedMetadata::name).forEach(name -> feedback.out
                    .println(name));
            feedback.out.println("Dependencies brought in: ");
            newlySelected.stream().map(CliUtility::selectionEntry).forEach(entry -> feedback.out.println(entry));
            feedback.out.println("Unsatisfiable decision tree: ");
            UcDecisionTree cannotSatisfy = UcDecisionTree.fromIssues(unfixableIssues, project,
                    t -> !UcHardwareComponentMapper.isHardwareApi(t));
            feedback.out.println(cannotSatisfy.model().toPrettyString());
        }
    }

    /**
     * Provide an entry for the selection.
     * 
     * @param item the selection item.
     * @return a String entry associated with the selection.
     */
    public static String selectionEntry(AutoSelect item) {
        // The extra spaces after "Selected" line its names up with "Deselected : " entries.
        return item.select() ? "Selected   : " + item.component().name() : "Deselected : "
                + item.component().name();
    }

    /**
     * Print the available toolchains.
     * 
     * @param framework the current framework.
     * @param feedback  the CLI feedback mechanism.
     */
    public static void printAvailableToolchains(IUcFramework framework, CliOutput feedback) {
        feedback.out.println("Available Toolchains: "
                + UcHardwareComponentMapper.allAvailableToolchainComponents(framework).stream()
                        .map(ComponentId::id).collect(Collectors.joining(", ")));
        feedback.out.println("Toolchains can be provided omitting the 'toolchain_' prefix.");
    }

    /**
     * Print all project types.
     * 
     * @param feedback the CLI feedback mechanism.
     */
    public static void printAllProjectTypes(CliOutput feedback) {
        feedback.out.println(formatAvailableProjectTypes(Arrays.asList(ProjectType.manager().getAllProjectTypes())));
    }

    /**
     * Format the project types into a list, each with its matching keywords.
     * 
     * @param types the types to convert to a string.
     * @return the string listing all available types.
     */
    public static String formatAvailableProjectTypes(List<IProjectType> types) {
        // Each type prints as " - id [k1, k2]" on its own line. An empty list gives the header
        // followed by a line separator only.
        return "Available types: " + System.lineSeparator()
                + types.stream()
                        .map(t -> " - " + t.getId() + " ["
                                + t.matchingKeywords().stream().collect(Collectors.joining(", ")) + "]")
                        .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Save the new value to the specified variable.
     * 
     * @param variable the variable to update
     * @param value    the new value for the variable
     * @param session  the current interactive session context
     */
    public static void saveToValidConfiguration(String variable, String value, InteractiveSessionContext session) {
        PrintWriter feedback = session.terminal().writer();
        final IPersistedCliConfig config = session.persistedConfiguration();

        // An unknown variable changes nothing, but the configuration is still persisted below.
        switch (variable) {
            case "output_types":
                // Null or empty clears the set. "a, b,a" gives {"a", "b"}, since duplicates
                // collapse, and "a," gives {"a"}.
                if (Strings.isNullOrEmpty(value)) {
                    config.clear(CorePersistables.OUTPUT_TYPES);
                } else {
                    config.set(CorePersistables.OUTPUT_TYPES, ImmutableSet.copyOf(CSV_SPLITTER.split(value)));
                }
                break;
            case "toolchain":
                // The toolchain value is stored as given, with no check against the available
                // toolchains.
                if (value == null) {
                    config.clear(CorePersistables.TOOLCHAIN);
                } else {
                    config.set(CorePersistables.TOOLCHAIN, value);
                }
                break;
            default:
                feedback.println("Unknown variable " + variable);
        }

        try {
            // A save failure is reported on the session terminal and logged, not rethrown. The
            // in-memory change made above stays.
            config.persist();
        } catch (IOException e) {
            feedback.println("Could not save configuration to file: " + e.getMessage());
            Log.error(e.getMessage(), e);
        }
    }

    /**
     * Print a series of strings on a nicely formatted, multi columned output.
     * 
     * @param results the list of results to be shown on the terminal.
     * @param out     the writable context.
     * @param session the interactive terminal, which also provides hooks for the current terminal
     */
    public static void printStringsNicely(List<String> results, PrintWriter out, InteractiveSessionContext session) {
        // If no terminal width can be read, width stays 0, which falls through to a single column.
        int width = 0;
        if (session != null) {
            // sessions have already built terminal, so we have a terminal handy
            width = session.terminal().getWidth();
        } else {
            // otherwise, try to switch to a System terminal
            try (Terminal terminal = TerminalBuilder.terminal()) {
                width = terminal.getWidth();
            } catch (IOException e) {
                Log.info("Unable to get width of terminal due to " + e.getMessage(), e);
            }
        }
        printStringsNicely(results, out, width);
    }

    /**
     * Print a series of strings on a nicely formatted, multi columned output using provided width.
     * 
     * @param results the list of results to be shown on the terminal.
     * @param out     the writable context.
     * @param width   the width of the output (usually of the terminal)
     */
    public static void printStringsNicely(List<String> results, PrintWriter out, int width) {
        // This return is needed because max() on an empty stream has no value to get.
        if (results.isEmpty()) {
            return;
        }

        // create the separation between columns based on the longest value
        int maximumStringLength = results.stream().mapToInt(String::length).max().getAsInt()
                + 1;

        // subtract off a couple of blank chars from the available width
        int consoleLength = width - 2;
        // For example, width 80 and a longest result of 9 give 78 / 10 = 7 columns.
        int columns = consoleLength / maximumStringLength;

        // check the corner cases
        if (columns <= 0) {
            // we should get at least a single column (i.e. can't have more than width length)
            columns = 1;
        }

        // this loop just writes the values in some nice fashion based on column length and total #
        // of
        // values
        Iterator<String> resultIter = results.iterator();
        while (resultIter.hasNext()) {
            // The last row is padded with empty cells, so it also ends in trailing spaces.
            String[] nextRow = new String[columns];
            for (int i = 0; i < columns; i++) {
                if (resultIter.hasNext()) {
                    nextRow[i] = resultIter.next();
                } else {
                    nextRow[i] = "";
                }
            }
            StringBuilder renderedRow = new StringBuilder();
            for (String cell : nextRow) {
                // Each cell is left-justified to the column width. No cell is longer than that
                // width, so columns never shift.
                renderedRow.append(String.format("%-" + maximumStringLength + "s", cell));
            }
            out.println(renderedRow.toString());
        }
    }
}
