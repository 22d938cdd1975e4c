/*
 * Rejects, during picocli parsing, options that only the launcher script understands, so that the
 * running program never accepts them. Picocli injects the command spec into the outer class and
 * then hands it to the nested group through initCliLauncherArgsGroup. The option setters in both
 * classes ignore their values and call throwForInvalid, which always throws. These options are
 * therefore listed in usage help but fail as soon as picocli applies them.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Model;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

public class CliLauncherArgs
{
    /**
     * Injected by picocli. The outer setters build their exceptions from it directly, and the
     * group gets a copy because it is a static nested class and cannot reach this field.
     */
    @Spec Model.CommandSpec spec;

    /**
     * Picocli calls this with the group instance so the group can receive the spec. With validate
     * = false, picocli does not enforce the group's multiplicity or exclusivity rules, and the
     * heading titles these options in usage help, with %n producing a line break.
     */
    @ArgGroup(validate = false, heading = "Cli Launcher Args%n")
    public void initCliLauncherArgsGroup(CliLauncherArgsGroup group)
    {
        group.subSpec = spec;
    }

    static class CliLauncherArgsGroup
    {
        /**
         * Stays null until initCliLauncherArgsGroup assigns it, and every group setter passes it
         * to throwForInvalid.
         */
        private Model.CommandSpec subSpec;

        /**
         * The parameter types only tell picocli how to parse each option. Boolean options act as
         * flags, while int and String options consume the next argument.
         */
        @Option(
            names = {"-daemon"},
            description = "Will attempt to connect to a running Studio if one already exists, or spin up the command line as a daemon and connect to it"
        )
        public void setDaemonMode(boolean daemonMode)
        {
            throwForInvalid(subSpec, "-daemon");
        }

        @Option(
            names = {"daemon-shutdown"},
            description = "Will attempt to shutdown the running daemon process."
        )
        public void shutdownDaemon(boolean shutDown)
        {
            throwForInvalid(subSpec, "daemon-shutdown");
        }

        @Option(
            names = {"-doNotLaunchDaemon"},
            description = "If using '-daemon', will attempt to connect to an existing daemon, but will fail if none is present (in other words, " +
                              "it won't attempt to start up a daemon if one is not available)."
        )
        public void setDoNotLaunchDaemon(boolean doNotLaunchDaemon)
        {
            throwForInvalid(subSpec, "-doNotLaunchDaemon");
        }

        /**
         * Picocli converts the following argument to an int before this runs, so a value such as
         * "abc" fails conversion without ever reaching throwForInvalid.
         */
        @Option(
            names = {"-daemonTimeout"},
            description = "Set the timeout for the launched daemon."
        )
        public void daemonTimeout(int timeoutSeconds)
        {
            throwForInvalid(subSpec, "-daemonTimeout");
        }

        @Option(
            names = {"-ignoreWebsockets"},
            description = "If using '-daemon', will force communication to use REST requests only, not websockets. Whilst this requires "
                              + "less dependencies in case websockets are not working, this does mean that command line results will "
                              + "only appear at the end of execution, and not during execution as they occur."
        )
        public void setIgnoreWebSockets(boolean ignoreWebSockets)
        {
            throwForInvalid(subSpec, "-ignoreWebsockets");
        }

        @Option(
            names = {"-noColour"},
            description = "Disables colour. Only useful for usage with the '-daemon', as colour is no longer supported in non-daemon modes."
        )
        public void setDisableColor(boolean disableColour)
        {
            throwForInvalid(subSpec, "-noColour");
        }

        @Option(
            names = {"-javaLocation"},
            paramLabel = "java_location",
            description = "Specify the exact Java runtime to run SLC from."
        )
        public void setJavaLocation(String location)
        {
            throwForInvalid(subSpec, "-javaLocation");
        }
    }

    /**
     * Hidden options are left out of usage help but are still parsed, so passing one is rejected
     * like any other.
     */
    @Option(
        names = {"-devTest"},
        hidden = true,
        description = "No version checking will be done clientside when attempting to connect to a daemon. This is primarily for " +
            "connecting to an Eclipse-launched Simplicity Studio or Daemon process (that process will also have to be started with '-Dslc_cli_dev_testing=true'"
    )
    public void setDevTest(boolean devTest) { throwForInvalid(spec, "-devTest"); }

    @Option(
        names = {"-simplicityStudio"},
        hidden = true,
        description = "Will allow the daemon to connect to a full version of Simplicity Studio (without '-devTest', the versions " +
            "will still have to match). This is disabled by default as there can be some minor formatting changes in how a full " +
            "installation generations a project even if the ultimate result is semantically the same."
    )
    public void setSimplicityStudio(boolean allowStudio) { throwForInvalid(spec, "-simplicityStudio"); }

    @Option(
        names = {"-exportLogs"},
        paramLabel = "output_location",
        description = "Export the error logs to the specified location"
    )
    public void setExportLogs(String location)
    {
        throwForInvalid(spec, "-exportLogs");
    }

    /**
     * Always throws, and the message names the offending option. For example, "-exportLogs
     * out.zip" yields "Command '-exportLogs' is specific to the scripting launch interface…".
     * Tying the exception to the spec's CommandLine lets picocli report it as a usage error for
     * this command.
     */
    private static void throwForInvalid(Model.CommandSpec spec, String command)
    {
        throw new ParameterException(spec.commandLine(),
            "Command '" + command + "' is specific to the scripting launch interface and should not be passed to " +
                "the running SLC. Try adding this parameter to the beginning of the argument list.");
    }
}
