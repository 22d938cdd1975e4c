/*
 * Reads and changes the CLI's stored configuration. The sdk, editor and parallel options each
 * write one key into feedback.config and print a confirmation, while gcc_toolchain registers a
 * toolchain instead. Positional arguments go through handleSpecial, then handleWarning, then
 * handleWhitelist, which edit the warning level or the whitelist set. All changes are saved with
 * one persist call, made before examine prints, so the printout already shows this call's edits.
 * Only the positional path can change the returned status. When nothing at all was requested,
 * usage help is shown instead.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.project.api.toolchain.core.ToolchainUtils;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.PersistWarningEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * UC Cli operation that allows inspection & modification of configuration options.
 */
public class UcCliConfiguration implements UcCliOperation {

    @Override
    public String name() {
        return "configuration";
    }

    @Override
    public String description() {
        return "Examine and modify configuration options. Configuration of the command line allow you to omit common"
                + " parameters by providing sensical defaults for your setup";
    }

    @Override
    public int run(String[] args, CliOutput feedback) {
        Options cOptions = createConfigurationOptions();
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine programInput = parser.parse(cOptions, args);
            boolean atLeastOne = false;

            boolean persistOnExit = false;

            if (programInput.hasOption(OPT_SDK)) {
                atLeastOne = true;
                persistOnExit = true;
                String sdkC = programInput.getOptionValue(OPT_SDK);
                feedback.config.set(CorePersistables.SDK, sdkC);
                feedback.out.println("sdk was set to " + sdkC);
            }
            if (programInput.hasOption(OPT_EDITOR)) {
                atLeastOne = true;
                persistOnExit = true;
                String editorPath = programInput.getOptionValue(OPT_EDITOR);
                feedback.config.set(CorePersistables.EXTERNAL_APP_EDITOR, editorPath);
                feedback.out.println("external editor was set to " + editorPath);

            }
            if (programInput.hasOption(OPT_PARALLEL)) {
                atLeastOne = true;
                persistOnExit = true;
                String parallel = programInput.getOptionValue(OPT_PARALLEL);
                // Boolean.parseBoolean yields true only for "true" in any case. Any other text,
                // such as "yes", switches parallel mode off, and the value is stored as "true" or
                // "false".
                Boolean par = Boolean.parseBoolean(parallel);
                feedback.config.set(CorePersistables.PARALLEL_MODE, String.valueOf(par));
                feedback.out.println("parallel mode was set " + (par ? "on" : "off"));
            }
            if (programInput.hasOption(OPT_GCC_TOOLCHAIN)) {
                atLeastOne = true;
                persistOnExit = true;
                String gccLoc = programInput.getOptionValue(OPT_GCC_TOOLCHAIN);
                ToolchainUtils.registerCliToolchain("gcc", gccLoc);
                feedback.out.println("GCC toolchain location was set to " + gccLoc);
            }
            // positional arguments, e.g. "warning ..."; their status is the command's
            int status = IApplication.EXIT_OK;
            // At least two positional words are needed. "warning" alone is skipped here and, with
            // no options, ends in the help path. "warning toggle" gets through this check but is
            // then rejected by handleWarning.
            if (programInput.getArgs().length > 1) {
                atLeastOne = true;
                persistOnExit = true;
                status = handleSpecial(programInput.getArgs(), feedback);
            }

            // Persisting runs whenever a setter or positional command ran, even if handleSpecial
            // returned -1. It happens before examine so the printed configuration matches what was
            // saved.
            if (persistOnExit) {
                feedback.config.persist();
            }

            if (programInput.hasOption(OPT_EXAMINE)) {
                atLeastOne = true;

                feedback.out.println(feedback.config.print());
            }

            // atLeastOne stays false only when no option was given and there were fewer than two
            // positional words. The help's return value becomes the exit status.
            if (!atLeastOne) {
                feedback.out.println("No options specified, so nothing was done.");
                return showHelp(cOptions, feedback);
            }

            return status;
        } catch (ParseException e) {
            feedback.err.println("Error reading command line parameters: " + e.getMessage());
            return showHelp(cOptions, feedback);
        } catch (Exception e) {
            feedback.err.println("Unexpected Exception during command line processing: " + e.getMessage());
            e.printStackTrace();
            return -1;
        } finally {
            // Flushing in finally covers every return and exception path, so error text is not
            // left buffered.
            feedback.err.flush();
        }
    }

    /**
     * The first word picks the configuration group, and only "warning" is known. The remaining
     * words are passed on, for example ["warning","whitelist","add","a"] becomes
     * ["whitelist","add","a"].
     */
    private int handleSpecial(String[] args, CliOutput feedback) {
        assert args.length > 1 : "handleSpecial not expecting to be called with empty or singular arg list";

        String primary = args[0];
        switch (primary) {
        case "warning":
            return handleWarning(Arrays.copyOfRange(args, 1, args.length), feedback);
        default:
            feedback.out.println("Unknown cli configuration: " + primary);
            return -1;
        }
    }

    /**
     * Needs a subcommand plus at least one word. For whitelist, args[1] is the command and args[2]
     * an optional value, and any further words are ignored.
     */
    private int handleWarning(String[] args, CliOutput feedback) {
        if (args.length < 2) {
            feedback.out.println(
                    "expecting either 'whitelist <option>' or 'toggle <on/off/log>' after 'warning'.");
            return -1;
        }

        String type = args[0];
        switch (type) {
        case "whitelist":
            String command = args[1];
            String value = args.length > 2 ? args[2] : null;
            return handleWhitelist(command, value, feedback);
        case "toggle":
            String toggle = args[1];
            // find maps the user text to a warning level. An empty result means the text matched
            // no level.
            Optional<PersistWarningEnum> sdkParseWarningLevel = PersistWarningEnum.find(toggle);
            if (sdkParseWarningLevel.isPresent()) {
                feedback.config.set(CorePersistables.CLI_WARNING, sdkParseWarningLevel.get());
                feedback.out.println("sdk parse warnings set to " + sdkParseWarningLevel.get().cliValue());
            } else {
                feedback.out.println("Invalid option " + toggle +
                        " only 'on', 'off', and 'log' are permitted.");
            }
            // This is reached whether or not the toggle text was valid, so an invalid level still
            // gives EXIT_OK.
            return IApplication.EXIT_OK;
        default:
            feedback.out.println("Unknown warning configuration " + type + ". " + warningUsage());
            return -1;
        }
    }

    private static String warningUsage() {
        return "toggle, whitelist";
    }

    private static String whitelistUsage() {
        return "add <path>, remove <path>, examine, clear";
    }

    /**
     * Starts from the stored set, or an empty one when none is stored. Every successful branch
     * writes the set back, even when it is unchanged, so the key is present in the configuration
     * that run later persists.
     */
    private int handleWhitelist(String command, String value, CliOutput feedback) {
        Set<String> whitelist = feedback.config.get(CorePersistables.CLI_WARNING_WHITELIST)
                .orElse(new HashSet<>());
        switch (command) {
        case "add":
            if (value == null) {
                feedback.out.println("whitelist Usage: " + whitelistUsage());
                return -1;
            }
            // Set.add returns false for a duplicate entry. That case is reported but still returns
            // EXIT_OK, as does removing an entry that does not exist.
            if (whitelist.add(value)) {
                feedback.out.println("Added whitelist entry " + value);
                feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
                return IApplication.EXIT_OK;
            } else {
                feedback.out.println("Whitelist entry " + value + " already exists");
                feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
                return IApplication.EXIT_OK;
            }

        case "remove":
            if (value == null) {
                feedback.out.println("whitelist Usage: " + whitelistUsage());
                return -1;
            }
            if (whitelist.remove(value)) {
                feedback.out.println("Removed whitelist entry " + value);
                feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
                return IApplication.EXIT_OK;
            } else {
                feedback.out.println("Whitelist entry " + value + " does not exist");
                feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
                return IApplication.EXIT_OK;
            }

        case "examine":
            if (whitelist.isEmpty()) {
                feedback.out.println("No whitelisted entries");
            }
            for (String w : whitelist) {
                feedback.out.println(w);
            }
            feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
            return IApplication.EXIT_OK;
        case "clear":
            // The size is read before clearing so the message can report how many entries were
            // removed, for example "Cleared 3 entries".
            int size = whitelist.size();
            whitelist.clear();
            feedback.out.println("Cleared " + size + " entries");
            feedback.config.set(CorePersistables.CLI_WARNING_WHITELIST, whitelist);
            return IApplication.EXIT_OK;
        default:
            feedback.out.println("whitelist Usage: " + whitelistUsage());
            return -1;
        }
    }

    /**
     * Prints this operation's usage and options through UcCli.showHelp and returns its status.
     */
    private int showHelp(Options cOptions, CliOutput feedback) {
        return UcCli.showHelp(cOptions, usage(), feedback);
    }

    @Override
    public String usage() {
        return new StringBuilder("-").append(name())
                .append(" [(p]arallel]")
                .append(" [(s)dk]")
                .append(" [(e)xamine]")
                .append(" [(edit)or]")
                .append(" [(gcc)_toolchain]")
                .append(" OR warning [whitelist/toggle]")
                .toString();
    }

    /**
     * Every option is optional, so an empty argument list parses without error and reaches the
     * "nothing was done" path rather than the ParseException handler.
     */
    private Options createConfigurationOptions() {
        Options cOptions = new Options();
        cOptions.addOption(OPT_SDK, "sdk", true, "Location of sdk definition file. Supplying an empty string will "
                + "clear the configuration.");
        cOptions.addOption(OPT_EDITOR, "editor", true, "Path to an editor to open component .slcc files with." +
                " The editor will have to be able to accept a file path as an argument for this shortcut to work." +
                " Both Atom and Notepad++ are known to be supported.");
        cOptions.addOption(OPT_EXAMINE, "examine", false, "Indicates that the current configuration file "
                + "should be printed out, as well as the location it resides it for manual editing if desired/needed.");
        cOptions.addOption(OPT_PARALLEL, "parallel", true, "Whether to enable parallel mode. In parallel mode, some "
                + "functions are disabled that may cause issues when multiple instances of this tool are running "
                + "concurrently. Currently, this means the cache will not be automatically updated even if it is out of "
                + "date.");
        cOptions.addOption(OPT_GCC_TOOLCHAIN, "gcc_toolchain", true, "Register a gcc toolchain location to be used by "
                + "the exporter. Input should be the path to the parent directory of the bin and lib folders.");
        return cOptions;
    }

    /**
     * The short names "edit" and "gcc" have several characters, so on the command line they are
     * written as -edit and -gcc.
     */
    private static final String OPT_SDK = "s";
    private static final String OPT_SDK_LONG = "sdk";
    private static final String OPT_EDITOR = "edit";
    private static final String OPT_EDITOR_LONG = "editor";
    private static final String OPT_EXAMINE = "e";
    private static final String OPT_EXAMINE_LONG = "examine";
    private static final String OPT_PARALLEL = "p";
    private static final String OPT_PARALLEL_LONG = "parallel";
    private static final String OPT_GCC_TOOLCHAIN = "gcc";
    private static final String OPT_GCC_TOOLCHAIN_LONG = "gcc_toolchain";
}
