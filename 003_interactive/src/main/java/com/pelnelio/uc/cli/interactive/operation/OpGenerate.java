/*
 * Implements the 'generate' command for the loaded project. The argument picks one of three paths.
 * No argument prints the stored toolchain and output types; a leading '-' edits those settings
 * through handleGenerationSettings; anything else is taken as the destination and passed, with the
 * stored settings, to CliGenerator.generate. The settings are read from the persisted
 * configuration on every call.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.interactive.common.CliGenerator;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;

import java.io.PrintWriter;
import java.util.stream.Collectors;

public enum OpGenerate implements ProjectOperation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        // The project is fetched before any branch, so even printing the settings assumes a loaded
        // project.
        IUcProject project = context.project().get().project();
        PrintWriter feedback = context.terminal().writer();
        IPersistedCliConfig config = context.persistedConfiguration();
        if (Strings.isNullOrEmpty(input)) {
            feedback.println(" -- Generation Configuration --");
            // Unset output types print as 'All'; a stored set of two types prints comma-joined,
            // such as 'a,b'.
            feedback.println(" Output Types: " +
                    config.get(CorePersistables.OUTPUT_TYPES)
                            .map(types -> types.stream().collect(Collectors.joining(",")))
                        .orElse("All"));
            feedback.println(" Toolchain   : " + config.get(CorePersistables.TOOLCHAIN).orElse("None Selected"));
            feedback.println("Use 'generate -set toolchain/output_types <value>' to change.");
            feedback.println(" ------------------------------");
            return;
        }
        // Input such as '-set toolchain gcc' is split into the command '-set' and the remainder
        // 'toolchain gcc'. handleGenerationSettings then splits the remainder again into a
        // variable and a value.
        if (input.startsWith("-")) {
            Pair<String, String> keyValue = CliUtility.extractCommand(input);
            handleGenerationSettings(keyValue.first(), keyValue.second(), context);
            return;
        }
        feedback.println("Generation Requested to " + input);
        // When unset, the toolchain is passed as null and the output types as an empty set. This
        // is the same unset state that the display above shows as 'None Selected' and 'All'.
        CliGenerator.generate(project, context.currentDirectory(), input,
                config.get(CorePersistables.TOOLCHAIN).orElse(null),
                config.get(CorePersistables.OUTPUT_TYPES).orElse(ImmutableSet.of()), context.feedback());
    }

    /**
     * Configure for generation. If the command is invalid, it shows a help
     *   message instead and configures nothing. Note that the command is case
     *   sensitive.
     *
     * @param command either -set or -clear
     * @param potentialKeyValue either 'toolchain' with a toolchain value, or
     *       'output_types' with a list of native output
     * @param context the session context, also used for feedback if the command is invalid
     */
    private static void handleGenerationSettings(String command, String potentialKeyValue,
            InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        // Help is shown early only if both the command and its remainder are empty; a missing
        // variable or value alone still reaches the switch.
        if (Strings.isNullOrEmpty(command) && Strings.isNullOrEmpty(potentialKeyValue)) {
            showHelpGenerationCommand(command, feedback);
            return;
        }
        Pair<String, String> variableAndValue = CliUtility.extractCommand(potentialKeyValue);
        String variable = variableAndValue.first();
        String value = variableAndValue.second();
        // The match is case-sensitive, so '-SET' falls to default and prints the unknown-command
        // help. '-clear' stores null through the same validator as '-set', so both accept the same
        // variable names.
        switch (command) {
            case "-set":
                CliUtility.saveToValidConfiguration(variable, value, context);
                return;
            case "-clear":
                CliUtility.saveToValidConfiguration(variable, null, context);
                return;
            default:
                break;
        }
        showHelpGenerationCommand(command, feedback);
    }

    @Override
    public void printHelp(String input, InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        feedback.println("type 'generate' on its own to generate the current project.");
        feedback.println("type 'generate -set <output_types/toolchain>' to set one of those values for next generation.");
        feedback.println("type 'generate -clear <...>' to clear the past setting.");
    }

    /**
     * Prints the rejected command word, followed by the expected forms.
     */
    private static void showHelpGenerationCommand(String command, PrintWriter feedback) {
        feedback.println("Unknown command " + command);
        feedback.println("Expecting '-set' '-clear', then a configuration name and optionally a value");
    }

    @Override
    public String id() {
        return "generate";
    }

    @Override
    public String description() {
        return "generates the current project with a provided destination using " +
                "the current generate options. Type 'generate' " +
                "on its own to see the current options and how to configure them.";
    }
}
