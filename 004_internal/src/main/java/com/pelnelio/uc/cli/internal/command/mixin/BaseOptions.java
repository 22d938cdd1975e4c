/*
 * Shared options mixed into commands: logging verbosity, log-only output, working directory,
 * old-world CLI config file and SLT configuration. feedback is the main entry. It first applies
 * the verbosity settings to the global logging state, then builds a new CliOutput. Its working
 * directory is the option resolved against the default one, and its config is either the file
 * named by --cli-config or the default config. Its session reuses the default's uuid, colour and
 * width with new streams. The static name lists let other code find these options by name.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.log.UcLogging;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;
import com.pelnelio.uc.cli.interactive.persist.PropertyBackedPersistedCliConfig;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * This handles any common options AND can provide some features that can be used to extract common options from the CLI
 * with a bit of extra work for more complex cases.
 */
public class BaseOptions {
    @CommandLine.Mixin
    HelpOptions helpOptions;

    /**
     * Turns the --verbose value into a UcLogging level, accepting a digit from 0 to 3 or a level's
     * name or string form in any case.
     */
    static class UcLoggingConverter implements CommandLine.ITypeConverter<UcLogging> {
        @Override
        public UcLogging convert(String arg) throws Exception {
            // Digits are checked first: 0 is SILENT, 1 DEFAULT_LOGGING, 2 DEBUG and 3 TRACE; other
            // text falls through to the name lookup below.
            switch (arg.toLowerCase(Locale.ROOT)) {
                case "0": return UcLogging.SILENT;
                case "1": return UcLogging.DEFAULT_LOGGING;
                case "2": return UcLogging.DEBUG;
                case "3": return UcLogging.TRACE;
            }

            // Picks the first level whose name() or toString() equals the argument ignoring case,
            // so "debug" gives DEBUG; no match throws a TypeConversionException listing all
            // levels.
            return Stream
                .of(UcLogging.values())
                .filter(e -> e.name()
                    .equalsIgnoreCase(arg) || e.toString().equalsIgnoreCase(arg))
                .findFirst()
                .orElseThrow(() -> new CommandLine.TypeConversionException(new StringBuilder("expected one of ")
                    .append(Arrays.toString(UcLogging.values()))
                    .append(" (case-insensitive) but was '")
                    .append(arg)
                    .append("'")
                    .toString()));
        }
    }

    /***
     * The option name for an old-world CliLauncher Config file.
     */
    public static final ImmutableList<String> CLI_CONFIG_NAMES = ImmutableList.of("--cli-config");

    /***
     * The option name for an SLT style CliLauncher Config file.
     */
    public static final ImmutableList<String> SLT_FILE_NAMES = ImmutableList.of("--slt-config");
    
    /*** 
     * The option name for deactivating the SLT
     */
    public static final ImmutableList<String> SLT_DEACTIVATION = ImmutableList.of("--ignore-slt");

    /**
     * Null when not given, in which case cliConfiguration keeps the system config.
     */
    @CommandLine.Option(names = {
        "--cli-config" }, description = "Location of old-world cli config file. For your system, this will default to your user home folder ${sys:user.home}, inside .uc${sys:file.separator}cli${sys:file.separator}cli.config")
    private String cliConfiguration;

    /**
     * Stored as given and resolved against the system working directory when used.
     */
    @CommandLine.Option(names = { "-wrk",
        "--working-directory" }, description = "Location of working directory. This is typically specified automatically but may be manually overridden. Relative paths are resolved against the automatically specified path.")
    private String workingDirectory;

    /**
     * The option names for the verbosity level
     */
    public static final ImmutableList<String> VERBOSITY_OPTIONS = ImmutableList.of("-v", "--verbose");

    /**
     * Null when the option is absent; setupVerbosity passes that null on as is.
     */
    @CommandLine.Option(names = { "-v", "--verbose" }, paramLabel = "VERBOSITY_LEVEL", converter = UcLoggingConverter.class, description = "The verbosity level that should be logged. Value values: ${COMPLETION-CANDIDATES}")
    private UcLogging verboseLevel;

    @CommandLine.Option(names = { "-log", "--log-only" }, paramLabel = "LOG_ONLY", description = "If set, all errors, warnings, and informational printing will go only to the process log files. Nothing will be printed to the console.")
    private boolean logOnly;
    
    @CommandLine.Option(names = { "-debug" }, hidden = true, description = "Enable specialized debugging information. This will print information from the CLI Launcher and "
            + "some commands may print debugging specific information.")
    private boolean debug;
    
    @CommandLine.Option(names = { "-noperf", "--disable-performance-measure" }, hidden = true, description = "Opts out of performance measuring. By default, performance data is captured. If this is provided, performance "
            + "becomes turned off. If this is running in daemon mode, all future calls will also have performance logging disabled.")
    private boolean noPerformanceLogging;
    
    /**
     * Kept as a raw string; chosenSltConfig resolves it through the feedback when asked.
     */
    @CommandLine.Option(names = "--slt-config", description = "Location of SLT Configuration File. If specified or if a default one is found in the working "
            + "directory/project (depending on nature of the command) then the configuration options will be used "
            + "to supply default values for any command line options. Refer to SLT Configuration documentation for "
            + "more information. In general, data in [core] and [slc] are considered, and option names can be any "
            + "of the --double-dash forms of any option. This alternative to supplying cli arguments on the command "
            + "line itself applies to any option in any command. If multiple --double-dash names are used that refer "
            + "to the same command but have different values in the configuration file or its included files, then the "
            + "final value of the option is undefined. Do not do this.")
    private String sltConfigFile;
    
    @CommandLine.Option(names = "--ignore-slt", description = "If set on the command line, turns off SLT Configuration File processing and location. No command defaults "
            + "will be supplied from any SLT Configuration File, even if one would otherwise be auto-detected. This "
            + "only makes sense set as a command line option -- setting this in an SLT Configuration File itself is "
            + "silly and won't work.")
    private boolean ignoreSlt;
    
    public boolean debug() {
        return debug;
    }
    
    /**
     * Empty when --slt-config was not given; otherwise the path resolved by the given feedback.
     */
    public Optional<Path> chosenSltConfig(ICliOutput feedback) {
        return sltConfigFile != null ? Optional.of(feedback.resolve(sltConfigFile)) : Optional.empty();
    }
    
    public boolean ignoreSlt() {
        return ignoreSlt;
    }

    public IPersistedCliConfig cliConfiguration(IPersistedCliConfig systemConfig, Path workingDirectory) {
        return cliConfiguration(systemConfig, workingDirectory, cliConfiguration);
    }

    /**
     * A relative file name is taken under the working directory and an absolute one as it is.
     * Example: /home/u with "conf/cli.config" gives /home/u/conf/cli.config; a null name returns
     * systemConfig unchanged.
     */
    public static IPersistedCliConfig cliConfiguration(IPersistedCliConfig systemConfig, Path workingDirectory, String cliConfig) {
        if (cliConfig != null) {
            Path configLocation = Paths.get(cliConfig);
            return new PropertyBackedPersistedCliConfig(
                configLocation.isAbsolute() ? configLocation : workingDirectory.resolve(configLocation));
        } else {
            return systemConfig;
        }
    }

    /**
     * Path.resolve returns an absolute argument unchanged, so "/tmp/w" replaces the system
     * directory, while "sub" against /home/u gives /home/u/sub.
     */
    public Path workingDirectory(Path systemWorkingDirectory) {
        if (workingDirectory != null) {
            return systemWorkingDirectory.resolve(Paths.get(workingDirectory));
        } else {
            return systemWorkingDirectory;
        }
    }

    /**
     * Generate a new feedback that has intelligent default for construction
     * 
     * @param out
     *            the output stream for the new feedback
     * @param err
     *            the error stream for the new feedback
     * @param systemDefault
     *            the feedback supplying the defaults
     * @return The best fit feedback we could pull, if overridden.
     */
    public ICliOutput feedback(PrintStream out, PrintStream err, ICliOutput systemDefault) {
        // Runs before the output is built, so the level and log-only flag are in place for what
        // follows; this changes process-wide state through static setters.
        setupVerbosity();

        // The same resolved directory is used for the new output and for locating a relative
        // --cli-config file, so both agree.
        final Path workingDir = workingDirectory(systemDefault.workingDirectory());
        // Only the streams change; the session id, colour setting and console width are carried
        // over from the default.
        CliSessionData modifiedSession =
                new CliSessionData(
                    out,
                    err,
                    systemDefault.session().uuid(),
                    systemDefault.session().isColour(),
                    systemDefault.session().consoleWidth());

        return new CliOutput(modifiedSession,
            cliConfiguration(systemDefault.config(), workingDir),
            workingDir,
            systemDefault.unifiedLogger(),
            systemDefault.contexts());
    }

    /**
     * Applies both settings on every call, including a null level when --verbose was absent and
     * false when --log-only was absent.
     */
    public void setupVerbosity() {
        UcLogging.setLoggingLevel(verboseLevel);
        UcLogging.setLogOnly(logOnly);
    }
}
