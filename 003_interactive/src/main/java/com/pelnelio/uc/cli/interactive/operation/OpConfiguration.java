/*
 * Handles the 'configuration' command, which views, sets or clears the persisted sdk and project
 * locations. With no argument it prints the stored configuration; otherwise the first word picks
 * the option and the rest is its value. A value is stored only after it loads successfully, which
 * also makes it the session's active framework or project. An empty value clears the stored entry
 * without unloading anything. Any change is written out once, after the switch.
 */
package com.pelnelio.uc.cli.interactive.operation;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliProject;
import com.pelnelio.uc.cli.interactive.internal.InternalSdkLoader;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public enum OpConfiguration implements Operation {
    INSTANCE;

    @Override
    public void perform(String input, InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        IPersistedCliConfig config = context.persistedConfiguration();
        // With no argument, print the persisted configuration and change nothing.
        if (Strings.isNullOrEmpty(input)) {
            feedback.println(context.persistedConfiguration().print());
            return;
        }
        Pair<String, String> optionArgPair = CliUtility.extractCommand(input);
        // The option is lower-cased so 'SDK' and 'sdk' match, but the value keeps its case because
        // both options treat it as a path.
        String option = optionArgPair.first().toLowerCase();
        String value = optionArgPair.second();
        // One-element array so the lambda in the project branch can set the flag; a captured local
        // boolean would have to be effectively final.
        boolean[] saveOnExit = new boolean[1];
        switch (option) {
            case "sdk": {
                // An empty value clears the stored sdk entry, echoing the old value first if one
                // was set.
                if (Strings.isNullOrEmpty(value)) {
                    feedback.println("Clearing sdk configuration (this does not unload the current sdk)");
                    config.get(CorePersistables.SDK).ifPresent(removed -> feedback.println("Removing " + removed));
                    config.clear(CorePersistables.SDK);
                    saveOnExit[0] = true;
                    break;
                }
                feedback.println("Attempting to load " + value + " for validity.");
                // handleFrameworkLoad also installs the framework in the context, so a valid sdk
                // is loaded for this session as well as saved.
                if (InternalSdkLoader.handleFrameworkLoad(value, context)) {
                    // Stored as an absolute, normalized path, so it no longer depends on the
                    // current directory; for example '../sdk' typed in /work/app is stored as
                    // /work/sdk.
                    context.persistedConfiguration()
                            .set(CorePersistables.SDK, context.currentDirectory().resolve(value).toAbsolutePath().normalize().toString());
                    saveOnExit[0] = true;
                    feedback.println(new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN)).append("Framework Location Saved").toAnsi(context.terminal()));
                } else {
                    feedback.println("Due to framework load errors, the configuration was not updated");
                }
                break;
            }
            case "project": {
                if (Strings.isNullOrEmpty(value)) {
                    feedback.println("Clearing project configuration (this does not unload the current project)");
                    config.get(CorePersistables.PROJECT).ifPresent(removed -> feedback.println("Removing " + removed));
                    config.clear(CorePersistables.PROJECT);
                    saveOnExit[0] = true;
                    break;
                }
                feedback.println("Attempting load " + value + " for validity.");
                // A relative value is resolved against the session's current directory.
                Path projFile = context.currentDirectory().resolve(value);
                // Loading a project needs a framework, so without one nothing is loaded or saved.
                if (!context.framework().isPresent()) {
                    feedback.println("Could not load project '" + value + "' because there is no configured framework.");
                    break;
                }
                // On failure the issue is printed and logged and nothing is saved. On success the
                // project becomes the session's project and its absolute, normalized path is
                // stored.
                CliUtility.loadProject(projFile, context.framework().get().framework()).mapError(issue -> {
                    feedback.println("Could not load project: " + issue.getMessage());
                    Log.warning(issue.getMessage(), issue);
                }).ifPresent(proj -> {
                    context.setProject(new CliProject(proj, projFile));
                    feedback.println("Project loaded! " + proj.name());
                    config.set(CorePersistables.PROJECT, projFile.toAbsolutePath().normalize().toString());
                    saveOnExit[0] = true;
                    feedback.println("Project location saved to configuration! Will automatically try to load in subsequent sessions!");
                });
                break;
            }
            // An unknown option leaves saveOnExit false, so nothing is persisted.
            default:
                feedback.println("Unrecognised configuration option '" + option + "'");
        }
        // Persist once for whichever branch changed the config. An IOException is printed and
        // logged rather than thrown out of perform.
        if (saveOnExit[0]) {
            try {
                context.persistedConfiguration().persist();
            } catch (IOException e) {
                String err = "Error: could not persist configuration. " + e.getMessage();
                feedback.println(err);
                Log.error(err, e);
            }
        }
    }

    @Override
    public void printHelp(String input, InteractiveSessionContext context) {
        PrintWriter feedback = context.terminal().writer();
        feedback.println("Use 'configuration <config_name> <value>' to set for sdk and project.");
        feedback.println("Omit the <value> to clear the configuration.");
        feedback.println("Check 'generation' command for how to set output_types and toolchain.");
        feedback.println("Type 'configuration' by itself to view contents of persisted configuration.");
    }

    @Override
    public String id() {
        return "configuration";
    }

    @Override
    public String description() {
        return "Save configuration data, such as SDK location, so that it is " +
                    "available every time the interractive session is restarted.";
    }
}
