/*
 * Picocli mixin holding the shared options of a Python validation-script dry run: the script to
 * run, extra APIs, libraries, defines, selected components and an optional report file. Except for
 * the API list, every value is stored as the raw string given and is parsed by whatever consumes
 * these getters.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine.Option;

public class PythonDryRunnerCommonOptions {
    public PythonDryRunnerCommonOptions() {
    }

    /**
     * required=true makes picocli reject a command line without this option, so scriptPath is set
     * after a successful parse.
     */
    @Option(
        names = {"-script", "--script"}, required = true, description = {
            "Path to the validation script that will actually be tested."
        }, paramLabel = "SCRIPT_PATH"
    )
    private String scriptPath;

    /**
     * This option has no split attribute, so each use of -api adds its whole value as one list
     * element, with any commas kept inside it.
     */
    @Option(
        names = {"-api", "--api-list"}, description = {
            "Comma separated list of apis that should be provided, in addition to all the apis calculated as " +
                    "provided by all selected components."
        }, paramLabel = "API_LIST"
    )
    private List<String> apiAdd = new ArrayList<>();

    @Option(
        names = {"-lib", "--library-list"}, description = {
            "Comma separated list of paths and names to all validation libraries that should be loaded for the " +
                    "validation script to function. Each comma separated value contains two parts separated by " +
                    "a space - the path and the library name. " +
                    "Example: lib/os_lib.lua os, lib/other_clk_lib.lua clk"
        }, paramLabel = "LIBRARY_LIST"
    )
    private String libraries;

    @Option(
        names = {"-def", "--define-list"}, description = {
            "Comma separated list of #defines and their values. Each comma separated string contains two parts " +
                    "separated by a space - the name and the value. " +
                    "Example: OS_CFG_STACK_SIZE 32, CLK_SPEED 9000, OPTIMISE_LEVEL OPTIMISE_FOR_SPEED"
        }, paramLabel = "DEFINE_LIST"
    )
    private String componentDefines;

    @Option(
        names = {"-comp", "--component-list"}, description = {
            "Comma separated list of components that will act as being selected. " +
                    "If a component is instantiable, include the instance names after the component name separated " +
                    "by spaces. " +
                    "Commas separate different component labels, and within that component label, spaces separate " +
                    "the " +
                    "name itself from any instance names, e.g: emlib, micriumos, pins PIN0 PIN1 PIN2"
        }, paramLabel = "COMPONENT_ID_LIST"
    )
    private String componentIds;

    @Option(
        names = {"-rep", "--report"}, description = {
            "Path to a file to generate that will contain all warnings/errors that this test drive creates. "
                    + "Leave this option off to have warnings and errors reported to the console directly."
        }, paramLabel = "REPORT_DESTINATION"
    )
    private String report;

    public String report() {
        return report;
    }

    public String componentIds() {
        return componentIds;
    }

    public String componentDefines() {
        return componentDefines;
    }

    public String libraries() {
        return libraries;
    }

    public String scriptPath() {
        return scriptPath;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> apiAdd() {
        return apiAdd;
    }
}
