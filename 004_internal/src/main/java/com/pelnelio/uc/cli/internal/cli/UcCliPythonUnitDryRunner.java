/*
 * Runs one Python validation script against a project described wholly by command-line options,
 * with no SDK loaded. `run` parses the arguments with Apache Commons CLI, then `handleTest` checks
 * that the script and library files exist. It then builds a `PyProjectDryRun` from the api,
 * unselected, selected, define and tie options and passes it to
 * `UcConfigurationValidator.validateDirectly`. The issue messages are joined, printed and
 * optionally written to a report file, and any issue makes the exit code -1. Library, define and
 * report handling, plus the CSV and space splitters, are shared with `UcCliPythonDryRunner`.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.PyComponentId;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.internal.api.project.setup.UcConfigurationValidator;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyComponentIdDryRun;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyConfigurableDryRun;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyProjectDryRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

public class UcCliPythonUnitDryRunner implements UcCliOperation {

	/**
	 * Short and long option names; the two tie options each take comma-separated "define target"
	 * pairs.
	 */
	private static final String OPT_TIE_COMPONENT = "tie_comp";
	private static final String OPT_TIE_COMPONENT_LONG = "tie_component";
	private static final String OPT_TIE_CONFIG = "tie_config";
	private static final String OPT_TIE_CONFIG_LONG = "tie_configuration";
	private static final String OPT_UNSELECTED = "unsel";
	private static final String OPT_UNSELECTED_LONG = "unselected";
	private static final String OPT_SELECTED = "sel";
	private static final String OPT_SELECTED_LONG = "selected";
	private static final String OPT_LIBRARY = "lib";
	private static final String OPT_DEFINE = "def";
	private static final String OPT_DEFINE_LONG = "define";
	private static final String OPT_REPORT = "rep";
	private static final String OPT_REPORT_LONG = "report";
	private static final String OPT_SCRIPT = "script";
	private static final String OPT_API = "api";

	/**
	 * Returns `handleTest`'s exit code, or -1 when parsing fails (after printing help) or any
	 * other exception escapes; the error stream is flushed on every path.
	 */
	@Override
	public int run(String[] args, CliOutput feedback) {
		Options cOptions = createGenerationOptions();
		CommandLineParser cParser = new DefaultParser();
		try {
			CommandLine programInput = cParser.parse(cOptions, args);
			return handleTest(programInput, feedback);

		} catch (ParseException ex) {
			feedback.err.println("Error reading command line parameters: " + ex.getMessage());
			showHelp(cOptions, feedback);
			return -1;
		} catch (Exception ex) {
			feedback.err.println("Unexpected Exception during command line processing: " + ex.getMessage());
			ex.printStackTrace();
			return -1;
		} finally {
			feedback.err.flush();
		}
	}

	private int handleTest(CommandLine programInput, CliOutput feedback) {
		// The project model starts empty; every api, component and define it knows about is added
		// from the options below.
		PyProjectDryRun pyProject = new PyProjectDryRun(null);

		// `-script` is a required option, so a successful parse guarantees a value here; it is
		// resolved through the output context's path resolution.
		Path validationScript = feedback.resolve(programInput.getOptionValue(OPT_SCRIPT));
		if (!Files.exists(validationScript)) {
			feedback.out.println(validationScript.toAbsolutePath().toString() + "Does not exist.");
			return -1;
		}
		// Every library file is checked before the project is built, so a missing library aborts
		// with -1 before any other option is read.
		Set<ValidationScript> libraries = UcCliPythonDryRunner.parseLibraries(programInput.getOptionValue(OPT_LIBRARY), feedback);
		for (ValidationScript lib : libraries) {
			if (!Files.exists(lib.pythonScript())) {
				feedback.out.println(lib.pythonScript().toAbsolutePath().toString() + "Does not exist.");
				return -1;
			}
		}
		// A missing `-api` option gives an empty stream from `cutCsv`, so the provided set is
		// empty rather than null.
		pyProject.setProvided(cutCsv(programInput.getOptionValue(OPT_API)).collect(Collectors.toSet()));
		// Unselected components are registered so that `component()` can still find them when
		// `-tie_comp` entries name them.
		cutCsv(programInput.getOptionValue(OPT_UNSELECTED)).forEach(unselected -> pyProject.registerComponentToSdk(unselected));
		cutCsv(programInput.getOptionValue(OPT_SELECTED)).forEach(sel -> {
			// The first space-separated token is the component id and the rest are instance names,
			// e.g. "instantiable_component_thing PIN0 PIN1" selects that component and adds
			// instances PIN0 and PIN1.
			Iterator<String> compInsta = UcCliPythonDryRunner.SPACE.split(sel).iterator();
			String componentName = compInsta.next();
			PyComponentIdDryRun pyComp = pyProject.selectComponent(componentName);
			List<String> instances = new ArrayList<>();
			while (compInsta.hasNext()) {
				String nextInstance = compInsta.next();
				instances.add(nextInstance);
				pyComp.addInstance(nextInstance);
			}
		});
		Map<String, PyConfigurableDryRun> generatedConfigs = new HashMap<>();
		// Defines must be parsed before the tie loops, because both loops reject names missing
		// from `generatedConfigs`.
		UcCliPythonDryRunner.parseDefines(programInput.getOptionValue(OPT_DEFINE), pyProject, generatedConfigs, feedback);
		//tie_component #defines to a component
		for (String tie : StreamUtils.iterableOf(cutCsv(programInput.getOptionValue(OPT_TIE_COMPONENT)))) {
			// Exactly two tokens are accepted: "CLK_SPEED clk" passes, while "CLK_SPEED" or
			// "CLK_SPEED a b" returns -1 immediately, leaving later ties unapplied.
			List<String> tieList = UcCliPythonDryRunner.SPACE.splitToList(tie);
			if (tieList.size() != 2) {
				feedback.out.println("Incorrect syntax: one #define separated by a space with one component name, but got " + tie);
				return -1;
			}
			String defineName = tieList.get(0);
			String componentId = tieList.get(1);
			if (!generatedConfigs.containsKey(defineName)) {
				feedback.out.println("Define " + defineName + " not listed in 'define' list");
				return -1;
			}
			// Components are registered only by `-sel` or `-unsel` above, so an id given in
			// neither yields null here.
			PyComponentId pyComponent = pyProject.component(componentId);
			if (pyComponent == null) {
				feedback.out.println("Component " + componentId + " should be listed in either -sel or -unsel");
				return -1;
			}
			// The map only guards membership; the configurable that gets tied is fetched from the
			// project itself.
			PyConfigurableDryRun configurable = pyProject.config(defineName);
			configurable.tieToComponent(pyComponent);
		}

		//tie defines to a configuration file name
		for (String tieConfig : StreamUtils.iterableOf(cutCsv(programInput.getOptionValue(OPT_TIE_CONFIG)))) {
			// Same two-token format as the component ties, but the second token is the
			// configuration file name.
			List<String> tieList = UcCliPythonDryRunner.SPACE.splitToList(tieConfig);
			if (tieList.size() != 2) {
				feedback.out.println("Incorrect syntax: one #define separated by a space with one config file name, but got " + tieConfig);
				return -1;
			}
			String defineName = tieList.get(0);
			String configFileName = tieList.get(1);
			if (!generatedConfigs.containsKey(defineName)) {
				feedback.out.println("Define " + defineName + " not listed in 'define' list");
				return -1;
			}
			PyConfigurableDryRun configurable = pyProject.config(defineName);
			configurable.tieToFile(configFileName);
		}

		String reportDestinationRaw = programInput.getOptionValue(OPT_REPORT);
		// The report path is resolved against the process working directory, not through
		// `feedback`; when the option is absent, null is passed on to `reportResults`.
		Path reportDestination = (reportDestinationRaw != null)
				? WorkingDirectory.workingDirectory().resolve(reportDestinationRaw)
				: null;
		// The single script is validated with the parsed libraries against the hand-built project.
		Stream<ConfigValidationIssue> result = UcConfigurationValidator.validateDirectly(
				Collections.singletonList(ValidationScript.fromFile(validationScript)),
				libraries,
				pyProject);
		// The stream is consumed once here; with no issues the joined string is empty, which later
		// selects the OK exit code.
		String output = result.map(iss -> iss.message()).collect(Collectors.joining(System.lineSeparator()));
		feedback.out.println(output);
		// A failed report write is printed and logged but does not change the exit code.
		try {
			UcCliPythonDryRunner.reportResults(reportDestination, output, feedback);
		} catch (IOException ex) {
			String failure = "Could not print out results to file due to " + ex.getMessage();
			feedback.err.println(failure);
			UcCoreLogger.logger().log(failure, ex);
		}

		// The exit code depends only on whether any issue text was produced, not on the report
		// outcome.
		return Strings.isNullOrEmpty(output)
				? IApplication.EXIT_OK.intValue()
				: -1;
	}

	private int showHelp(Options cOptions, CliOutput feedback) {
		return UcCli.showHelp(cOptions, usage(), feedback);
	}

	/**
	 * Null or empty input gives an empty stream, so absent options simply contribute nothing;
	 * otherwise values are split by the shared CSV splitter without parallelism.
	 */
	private Stream<String> cutCsv(String optionValue) {
		if (Strings.isNullOrEmpty(optionValue)) {
			return Stream.empty();
		}
		return StreamSupport.stream(UcCliPythonDryRunner.CSV.split(optionValue).spliterator(), false);
	}


	/**
	 * Only `-script` is required, so leaving it out makes `parse` throw `ParseException`, and
	 * `run` then prints help.
	 */
	private Options createGenerationOptions() {
		Options cOptions = new Options();
		cOptions.addRequiredOption(OPT_SCRIPT, "script", true, "The actual validation script to test.");
		cOptions.addOption(OPT_LIBRARY, "lib", true, "comma separated list of libraries that should be available for this test run. "
				+ "This is specified by a path to a python script that will act as a library, along with the name it will be referred to "
				+ " (e.g. -lib \"path/to/crocodile.py crocodile, path/to/os_special.py os\")");
		cOptions.addOption(OPT_TIE_COMPONENT, OPT_TIE_COMPONENT_LONG, true, "comma separated list of #define names, along "
				+ "with a space and the component that houses the #define. "
				+ "(e.g -tie \"OS_ENABLE_SEMAPHORES micriumos, CLK_SPEED some_clk_component_thing\")");
		cOptions.addOption(OPT_TIE_CONFIG, OPT_TIE_CONFIG_LONG, true, "comma separated list of #define names, along "
				+ "with a space and the configuration file name they come from. "
				+ "This sets the file_name()");
		cOptions.addOption(OPT_UNSELECTED, OPT_UNSELECTED_LONG, true, "comma separated list component ids that should exist but are not selected by the project");
		cOptions.addOption(OPT_SELECTED, OPT_SELECTED_LONG, true,
				"comma separated list of component ids that should act as selected. "
						+ "If a component is instantiable, then a space-separated list is used "
						+ "within each comma separated value, "
						+ "where the first element is the component id and "
						+ "subsequent elements are all instance names. "
						+ "Example: emlib, micriumos, instantiable_component_thing PIN0 PIN1");
		cOptions.addOption(OPT_DEFINE, OPT_DEFINE_LONG, true, "comma separated list of defines. "
				+ "Each define is made up of two parts: the name, then a space, then the value.");
		cOptions.addOption(OPT_REPORT, OPT_REPORT_LONG, true,
				"A path to a file in which all warnings/errors generated will be: written to. "
						+ "Leave off for it to be written to the console.");
		cOptions.addOption(OPT_API, "api", true, "comma separated list of apis that should be provided.");
		return cOptions;
	}


	/**
	 * The command name under which this operation is invoked; `usage()` builds on it.
	 */
	@Override
	public String name() {
		return "validation_unit_test";
	}

	@Override
	public String description() {
		return "Dry run in unit test mode: no sdk is loaded so all component, #define, and additional metadata "
				+ "information must be from the command line. "
				+ "Intended for automated scripts for unit testing. "
				+ "Prefer validation_test if just trying to quickly test drive a python validation script manually.";
	}

	/**
	 * Usage text names only the required script option and defers the rest to the option help.
	 */
	@Override
	public String usage() {
		return name() + " -script [test_script_path] [See docs for further information]";
	}

}
