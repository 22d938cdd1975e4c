/*
 * Runs a Python validation script against a simulated project assembled from command-line text
 * instead of a real project. run parses the library and #define lists, then the component list.
 * The components, adjusted by the api/no_api options, give the set of provided APIs. That set
 * decides which of each component's config files are read for further defines. Everything lands in
 * one PyProjectDryRun and a shared map of configurables; then every SDK component is registered,
 * the script runs, and its issue messages are printed, optionally saved to a report and turned
 * into the exit code.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.pelnelio.ss.framework.project.api.core.property.IDefine;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.DefineParser;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.IOverrideable;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiExpression;
import com.pelnelio.ss.framework.uc.core.api.validate.ComponentRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.internal.api.project.setup.UcConfigurationValidator;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyComponentIdDryRun;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyConfigurableDryRun;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.PyProjectDryRun;
import com.pelnelio.uc.cli.internal.cli.pyvalidate.UserAdded;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

public class UcCliPythonDryRunner extends UcCliSdkOperation {

	@Override
	public String helpSuffix() {
		return " [-lib <library list>][-def <#define list>][-rep <name of report to generate>][-comp <component list>][-script <path to script to test]";
	}

	@Override
	public String name() {
		return "validation_test";
	}

	@Override
	public String description() {
		return "Run a python validation script without a project context by manually supplying #define values, selected components, and libraries. Most arguments can take long lists of things with spaces, so be sure to double-quote all relevant arguments.";
	}

	/**
	 * Short option names. The same constants register the options in addGenerationOptions and read
	 * their values back in run.
	 */
	private static final String OPT_SCRIPT = "script";
	private static final String OPT_COMP = "comp";
	private static final String OPT_COMP_LONG = "component";
	private static final String OPT_REPORT = "rep";
	private static final String OPT_REPORT_LONG = "report";
	private static final String OPT_DEFINE = "def";
	private static final String OPT_DEFINE_LONG = "define";
	private static final String OPT_LIBRARY = "lib";
	private static final String OPT_API = "api";
	private static final String OPT_NO_API = "no_api";

	@Override
	public void addGenerationOptions(final Options cOptions) {
		// script is the only required option, so commons-cli parsing fails before run is reached
		// when it is absent.
		cOptions.addRequiredOption(OPT_SCRIPT, OPT_SCRIPT, true,
				"Path to the validation script that will actually be tested.");
		cOptions.addOption(OPT_COMP, OPT_COMP_LONG, true,
				"Comma separated list of components that will act as being selected. If a component is instantiable, include the instance names after the component name separated by spaces. Commas separate different component labels, and within that component label, spaces separate the name itself from any instance names, e.g: emlib, micriumos, pins PIN0 PIN1 PIN2");
		cOptions.addOption(OPT_REPORT, OPT_REPORT_LONG, true,
				"Path to a file to generate that will contain all warnings/errors that this test drive creates. Leave this option off to have warnings and errors reported to the console directly.");
		cOptions.addOption(OPT_DEFINE, OPT_DEFINE_LONG, true,
				"Comma separated list of #defines and their values. Each comma separated string contains two parts separated by a space - the name and the value. Example: OS_CFG_STACK_SIZE 32, CLK_SPEED 9000, OPTIMISE_LEVEL OPTIMISE_FOR_SPEED");
		cOptions.addOption(OPT_LIBRARY, OPT_LIBRARY, true,
				"Comma separated list of paths and names to all validation libraries that should be loaded for the validation script to function. Each comma separated value contains two parts separated by a space - the path and the library name. Example: lib/os_lib.py os, lib/other_clk_lib.py clk");
		cOptions.addOption(OPT_API, OPT_API, true,
				"Comma separated list of apis that should be provided, in addition to all the apis calculated as provided by all selected components.");
		cOptions.addOption(OPT_NO_API, OPT_NO_API, true,
				"comma separated list of apis that should be removed from consideration, even if a selected component would otherwise be providing said api.");
	}

	/**
	 * The order is needed: the API set must be complete before any component listing is handled,
	 * because config-file conditions are evaluated against it. Returns EXIT_OK only when the
	 * validator produced no issue messages, otherwise -1.
	 */
	@Override
	public int run(final CommandLine programInput, final IUcSdkContent sdk, final CliOutput feedback) throws ParseException, Exception {
		final String scriptRaw = programInput.getOptionValue(OPT_SCRIPT);
		final ValidationScript script = ValidationScript.fromFile(feedback.resolve(scriptRaw));

		final String rawLibraries = programInput.getOptionValue(OPT_LIBRARY);
		final Set<ValidationScript> libraries = parseLibraries(rawLibraries, feedback);

		final IUcFramework framework = sdk.framework();

		final PyProjectDryRun pyApi = new PyProjectDryRun(framework);

		// Keyed by define name. Filled first from -def, and handed on to the component handling so
		// config-file defines share the same map.
		final Map<String, PyConfigurableDryRun> generatedConfigs = new HashMap<>();

		final String rawDefines = programInput.getOptionValue(OPT_DEFINE);
		parseDefines(rawDefines, pyApi, generatedConfigs, feedback);


		final String rawComponents = programInput.getOptionValue(OPT_COMP);

		// Stays empty when -comp is missing or empty. In that case computeAvailableApis is never
		// called, so -api and -no_api have no effect and no APIs are provided.
		ImmutableSetMultimap<ApiId, ComponentRule> apis = ImmutableSetMultimap.of();
		if (!Strings.isNullOrEmpty(rawComponents)) {
			final List<String> compAndInstances = UcCliPythonDryRunner.CSV.splitToList(rawComponents);
			// The first space-separated token of each entry is the component id, e.g. "pins PIN0
			// PIN1" gives "pins". next() cannot fail because CSV drops empty entries.
			final List<String> components = compAndInstances.stream().map(compInsta -> UcCliPythonDryRunner.SPACE.split(compInsta).iterator().next()).collect(Collectors.toList());

			apis = computeAvailableApis(framework, components, programInput);

			for (final String compInsta : compAndInstances) {
				// Each full entry, instance names included, is handled only after the complete API
				// key set exists.
				handleComponentListing(compInsta, framework, apis.keySet(), pyApi, generatedConfigs, feedback);
			}
		}

		// Only the API id strings reach the Python side; the ComponentRule values are discarded
		// here.
		pyApi.setProvided(apis.keySet().stream().map(ApiId::id).collect(Collectors.toSet()));

		final String reportDestinationRaw = programInput.getOptionValue(OPT_REPORT);
		// The report path is resolved against the working directory, while the script and library
		// paths go through feedback.resolve. It is null when -rep is not given.
		final Path reportDestination = reportDestinationRaw != null ? WorkingDirectory.workingDirectory()
				.resolve(reportDestinationRaw) : null;

		// register every component of the sdk with the python api
		framework.stockComponents().map(IUcSharedMetadata::id).forEach(id -> pyApi.registerComponentToSdk(id));

		// The script is passed as a one-element list together with every parsed library. Messages
		// are joined with the platform line separator, so no issues yields an empty string.
		final String output = UcConfigurationValidator.validateDirectly(Collections.singletonList(script), libraries, pyApi)
				.map(ConfigValidationIssue::message).collect(Collectors.joining(System.lineSeparator()));
		feedback.out.println(output);
		reportResults(reportDestination, output, feedback);

		return Strings.isNullOrEmpty(output) ? IApplication.EXIT_OK : -1;
	}

	/**
	 * Does nothing for a null destination. For a directory it only prints a message. Otherwise it
	 * creates the file if needed and overwrites any existing content with the output.
	 */
	public static void reportResults(final Path reportDestination, final String output, final CliOutput feedback)
			throws IOException {
		if (reportDestination != null) {
			if (Files.isDirectory(reportDestination)) {
				feedback.out.println("cannot generate report -- path provided is a directory.");
			} else {
				if (!Files.exists(reportDestination)) {
					Files.createFile(reportDestination);
				}
				try (BufferedWriter reportWriter = Files.newBufferedWriter(reportDestination)) {
					reportWriter.write(output);
				}
			}
		}
	}

	/**
	 * Each comma entry must be exactly "path name", e.g. "lib/os_lib.py os" gives path
	 * lib/os_lib.py and name os. An entry such as "lib/a.py" alone is reported and skipped. Null
	 * or empty input gives an empty set.
	 */
	public static Set<ValidationScript> parseLibraries(final String rawLibraries, final CliOutput feedback) {
		final Set<ValidationScript> libraries = new HashSet<>();
		if (!Strings.isNullOrEmpty(rawLibraries)) {
			for (final String lib : UcCliPythonDryRunner.CSV.split(rawLibraries)) {
				final List<String> pathAndName = ImmutableList.copyOf(UcCliPythonDryRunner.SPACE.split(lib));
				if (pathAndName.size() != 2) {
					feedback.out.println("Library entry '" + lib + " is not divided properly into library path/name by a single space");
					continue;
				}
				final String libPath = pathAndName.get(0);
				final String libName = pathAndName.get(1);
				libraries.add(ValidationScript.fromNamedFile(feedback.resolve(libPath), libName));
			}
		}
		return libraries;
	}

	/**
	 * Each entry must be exactly "NAME VALUE", e.g. "CLK_SPEED 9000". A value containing spaces,
	 * like "X A B", has three tokens and is rejected. A repeated name replaces the earlier map
	 * entry.
	 */
	public static void parseDefines(final String rawDefines, final PyProjectDryRun pyProject, final Map<String, PyConfigurableDryRun> generatedConfigs,
			final CliOutput feedback) {
		if (!Strings.isNullOrEmpty(rawDefines)) {
			for (final String defineAndValue : UcCliPythonDryRunner.CSV.split(rawDefines)) {
				final List<String> defVal = ImmutableList.copyOf(UcCliPythonDryRunner.SPACE.split(defineAndValue));
				if (defVal.size() != 2) {
					feedback.out.println("#define entry '" + defineAndValue + "' is not divided properly into define/value by a single space.");
				} else {
					generatedConfigs.put(defVal.get(0), pyProject.addConfigurable(defVal.get(0),
							defVal.get(1)));
				}
			}
		}
	}

	/**
	 * Ids the framework cannot find are dropped silently here; handleComponentListing reports
	 * them. The APIs are totalled without evaluating conditions. -no_api then removes keys by id
	 * string, and -api adds user-made rules.
	 */
	private static ImmutableSetMultimap<ApiId, ComponentRule> computeAvailableApis(final IUcFramework framework,
			final Collection<String> componentIds, final CommandLine programInput) {
		final ImmutableSetMultimap<ApiId, ComponentRule> initialApis = UcApiUtils.totalApisUnconditional(
				componentIds.stream().map(componentId -> framework.findComponent(componentId)).filter(Optional::isPresent)
				.map(Optional::get).collect(Collectors.toList()));

		final ImmutableSetMultimap.Builder<ApiId, ComponentRule> convertedApis = ImmutableSetMultimap.builder();

		if (programInput.hasOption(OPT_NO_API)) {
			final Set<String> ignore = StreamSupport
					.stream(UcCliPythonDryRunner.CSV.split(programInput.getOptionValue(OPT_NO_API)).spliterator(), false)
					.collect(Collectors.toSet());
			// Filtering keeps all rules of each API whose id is not in the ignore set. For
			// example, -no_api "os" removes every rule registered under the ApiId with id os.
			for (final ApiId existing : initialApis.keySet()) {
				if (!ignore.contains(existing.id())) {
					convertedApis.putAll(existing, initialApis.get(existing));
				}
			}
		} else {
			convertedApis.putAll(initialApis);
		}


		if (programInput.hasOption(OPT_API)) {
			// Each extra API gets a ComponentRule built from a UserAdded. If a component already
			// provides that API, the entry is added alongside the existing rules rather than
			// replacing them.
			UcCliPythonDryRunner.CSV.split(programInput.getOptionValue(OPT_API)).forEach(api -> {
				final UserAdded userAdded = new UserAdded(api);
				convertedApis.put(ApiId.make(api), new ComponentRule(userAdded, userAdded.rule()));
			});
		}

		return convertedApis.build();
	}

	/**
	 * Selects the component and its instances in pyApi. Then, for every config file whose
	 * condition is met by totalApis, it parses the file's defines and ties each resulting define
	 * name to the component and to the file name.
	 */
	private static void handleComponentListing(final String compAndInstances, final IUcFramework framework, final Set<ApiId> totalApis,
			final PyProjectDryRun pyApi, final Map<String, PyConfigurableDryRun> generatedConfigs, final CliOutput feedback)
					throws IOException {
		final Iterator<String> compInsta = UcCliPythonDryRunner.SPACE.split(compAndInstances).iterator();
		final String componentName = compInsta.next();

		// Selection happens before the SDK lookup, so an unknown component is still selected in
		// pyApi even though its config files are skipped.
		final PyComponentIdDryRun pyComp = pyApi.selectComponent(componentName);
		final List<String> instances = new ArrayList<>();

		while (compInsta.hasNext()) {
			final String nextInstance = compInsta.next();
			instances.add(nextInstance);
			pyComp.addInstance(nextInstance);
		}


		final Optional<IUcComponent> found = framework.findComponent(componentName);
		if (found.isPresent()) {
			final IUcComponent component = found.get();
			for (final IConditional<IOverrideable<ConfigFile>> cfgCond : component.configFiles()) {
				// The condition sees the final API set, including -api additions and excluding
				// -no_api removals. A config file can therefore be switched on or off from the
				// command line.
				if (ApiExpression.create(cfgCond, totalApis).satisfied()) {
					final ConfigFile cfg = cfgCond.data().data();
					final Path cfgFile = cfg.sdkFile();
					final String cfgFileName = cfgFile.getFileName().toString();
					try (BufferedReader reader = Files.newBufferedReader(cfgFile)) {
						for (final IDefine nextDefine : DefineParser.parseDefines(reader)) {
							// each instance name replaces the INSTANCE placeholder in the define name
							final List<String> modifiedDefines = new ArrayList<>();
							// With instances PIN0 and PIN1, a define PIN_INSTANCE_MODE yields
							// PIN_PIN0_MODE and PIN_PIN1_MODE. Without instances, the name is kept
							// unchanged.
							if (!instances.isEmpty()) {
								for (final String ins : instances) {
									modifiedDefines.add(nextDefine.getName().replace("INSTANCE", ins));
								}
							} else {
								modifiedDefines.add(nextDefine.getName());
							}

							for (final String define : modifiedDefines) {
								// Each expanded name gets the define's expansion from the config
								// file. That expansion is passed along with the component id.
								final PyComponentIdDryRun glue = pyApi.tieConfigurableToComponent(define, component.id(),
										nextDefine.getExpansion());
								final PyConfigurableDryRun pyConfg = pyApi.defineIdToDefine().get(define);
								pyConfg.tieToComponent(glue);
								pyConfg.tieToFile(cfgFileName);
							}
						}
					} catch (final NoSuchFileException e) {
						feedback.out.println(
								"Potential .slcc metadata error: config file " + cfg + " from " + component.id() + " does not exist.");
					}
				}
			}
		} else {
			feedback.out.println("Component " + componentName + " not in sdk. Ignoring.");
		}
	}

	/**
	 * Entries are trimmed and empty ones dropped, so "a, ,b" gives [a, b]. SPACE collapses
	 * repeated spaces: "pins  PIN0" gives [pins, PIN0].
	 */
	static final Splitter CSV = Splitter.on(',').omitEmptyStrings().trimResults();
	static final Splitter SPACE = Splitter.on(' ').omitEmptyStrings().trimResults();

}
