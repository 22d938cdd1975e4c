/*
 * Runs a Python validation script against a project model built only from command-line options,
 * with no SDK loaded. call gets the output channel from the parent command, and handleTest does
 * the rest. First it checks that the script and every library exist. It then registers unselected
 * and selected components, parses defines and ties defines to components or config file names,
 * runs the validator, prints the joined issue messages and hands them to the report writer. Define
 * parsing must come before the tie options, because each tie is checked against the map handed to
 * parseDefines. Any input error or any validation issue gives -1; EXIT_OK is returned only when no
 * issue message is produced.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.internal.api.project.setup.UcConfigurationValidator;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.PythonDryRunnerCommonOptions;
import com.pelnelio.uc.cli.internal.command.pyvalidate.PyConfigurableDryRun;
import com.pelnelio.uc.cli.internal.command.pyvalidate.PyValidationProjectDryRun;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

@CommandLine.Command (name = "validation-unit-test", description = "Dry run in unit test mode: no sdk is loaded so all component, #define, and additional metadata information must be from the command line. Intended for automated scripts for unit testing. Prefer validation_test if just trying to quickly test drive a validation script manually.")
public class UcCliPythonUnitDryRunner implements Callable<Integer>
{
    @CommandLine.Mixin
    private BaseOptions cliConfig;

    @CommandLine.Mixin
    private PythonDryRunnerCommonOptions dryOptions;

    @CommandLine.ParentCommand
    private CliRoot root;

    @CommandLine.Option (names = { "-tie-comp", "--tie-component" }, description = "comma separated list of #define names, along with a space and the component that houses the #define. (e.g -tie \"OS_ENABLE_SEMAPHORES micriumos, CLK_SPEED some_clk_component_thing\")", paramLabel = "TIE_COMPONENTS")
    private String tieComponents;

    @CommandLine.Option (names = { "-tie-config", "--tie-configuration" }, description = "comma separated list of #define names, along with a space and the configuration file name they come from. This sets the file_name()", paramLabel = "TIE_CONFIGURATION")
    private String tieConfiguration;


    @CommandLine.Option (names = { "-unsel", "--unselected" }, description = "comma separated list component ids that should exist but are not selected by the project", paramLabel = "UNSELECTED")
    private String unselected;



    @Override
    public Integer call()
    {
        var feedback = this.root.feedback(this.cliConfig);


        return this.handleTest(feedback);
    }

    private int handleTest(final ICliOutput feedback)
    {
        var pyProject = new PyValidationProjectDryRun(null);

        var validationScript = feedback.resolve(this.dryOptions.scriptPath());
        // A missing script stops the run with -1 before any project state is built.
        if (!Files.exists(validationScript))
        {
            feedback.out().println(validationScript.toAbsolutePath().toString() + "Does not exist.");
            return -1;
        }

        var libraries = UcCliPythonDryRunner.parseLibraries(this.dryOptions.libraries(), feedback);

        // Every library script must exist; the first missing one ends the run with -1.
        for (var lib : libraries)
        {
            if (!Files.exists(lib.script()))
            {
                feedback.out().println(lib.script().toAbsolutePath().toString() + "Does not exist.");
                return -1;
            }
        }

        // Collecting into a set collapses duplicate API names.
        pyProject.setProvided(this.dryOptions.apiAdd().stream().collect(Collectors.toSet()));
        // Unselected ids are only registered with the SDK model, never selected. The tie step can
        // still find them, so a #define may be tied to a component that the project does not use.
        this.cutCsv(this.unselected).forEach(pyProject::registerComponentToSdk);
        // Each entry is the component id followed by space-separated instance names. For example
        // "uart inst0 inst1" selects uart and adds instances inst0 and inst1, while a bare "uart"
        // adds none.
        this.cutCsv(this.dryOptions.componentIds()).forEach(sel ->
        {
            Iterator<String> compInsta = UcCliPythonDryRunner.SPACE.split(sel).iterator();
            var componentName = compInsta.next();
            var pyComp = pyProject.selectComponent(componentName);
            while (compInsta.hasNext())
            {
                pyComp.addInstance(compInsta.next());
            }
        });

        Map<String, PyConfigurableDryRun> generatedConfigs = new HashMap<>();
        UcCliPythonDryRunner.parseDefines(this.dryOptions.componentDefines(), pyProject, generatedConfigs, feedback);
        // Each tie needs exactly two space-separated tokens, as in "OS_ENABLE_SEMAPHORES
        // micriumos"; "A" or "A b c" return -1. An early return leaves earlier ties applied, but
        // validation never runs.
        for (String tie : StreamUtils.iterableOf(this.cutCsv(this.tieComponents)))
        {
            var tieList = UcCliPythonDryRunner.SPACE.splitToList(tie);
            if (tieList.size() != 2)
            {
                feedback.out().println("Incorrect syntax: one #define separated by a space with one component name, but got " + tie);
                return -1;
            }

            var defineName = tieList.get(0);
            var componentId = tieList.get(1);
            // The define must already be a key in the map given to parseDefines, so -define must
            // list every name used here.
            if (!generatedConfigs.containsKey(defineName))
            {
                feedback.out().println("Define " + defineName + " not listed in 'define' list");
                return -1;
            }

            // The component must have been registered earlier, either through selection or through
            // the unselected list.
            var pyComponent = pyProject.component(componentId);
            if (pyComponent == null)
            {
                feedback.out().println("Component " + componentId + " should be listed in either -sel or -unsel");
                return -1;
            }

            pyProject.config(defineName).tieToComponent(pyComponent);
        }

        // Same two-token rule as the component ties, but the second token is a configuration file
        // name.
        for (var tieConfig : StreamUtils.iterableOf(this.cutCsv(this.tieConfiguration)))
        {
            var tieList = UcCliPythonDryRunner.SPACE.splitToList(tieConfig);
            if (tieList.size() != 2)
            {
                feedback.out().println("Incorrect syntax: one #define separated by a space with one config file name, but got " + tieConfig);
                return -1;
            }

            var defineName = tieList.get(0);
            var configFileName = tieList.get(1);
            if (!generatedConfigs.containsKey(defineName))
            {
                feedback.out().println("Define " + defineName + " not listed in 'define' list");
                return -1;
            }

            pyProject.config(defineName).tieToFile(configFileName);
        }

        // Resolved against the working directory only when --report is given; otherwise the
        // destination is null.
        var reportDestination = this.dryOptions.report() != null ? feedback.workingDirectory().resolve(this.dryOptions.report()) : null;
        // The single script and the libraries run against the dry-run project. Issue messages are
        // joined with the platform line separator, so an empty string means no issues.
        var output = UcConfigurationValidator.customValidate(Collections.singletonList(ValidationScript.fromFile(validationScript)), libraries, pyProject, feedback.unifiedLogger())
                .map(ConfigValidationIssue::message).collect(Collectors.joining(System.lineSeparator()));

        feedback.out().println(output);

        UcCliPythonDryRunner.reportResults(reportDestination, output, feedback);
        return Strings.isNullOrEmpty(output) ? IApplication.EXIT_OK : -1;
    }

    // A null or empty option yields an empty stream, which lets every CSV option be left out.
    // Otherwise the value is split with the shared CSV splitter.
    private Stream<String> cutCsv(final String optionValue)
    {
        if (Strings.isNullOrEmpty(optionValue))
        {
            return Stream.empty();
        }

        return StreamSupport.stream(CommonSplitters.CSV.split(optionValue).spliterator(), false);
    }
}
