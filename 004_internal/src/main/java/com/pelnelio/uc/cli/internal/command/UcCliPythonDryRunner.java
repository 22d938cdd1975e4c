/*
 * Implements the "validation-test" command, which runs one validation script against a
 * PyValidationProjectDryRun assembled from command-line input instead of a real project. After the
 * SDK loads, the script and libraries are read and configurables are created from the define
 * pairs. APIs are then computed from the listed components, minus the -noapi ids and plus the
 * user-added ones. Each component is then selected with its instances, and the defines in its
 * active config files are tied to it. Every SDK component is registered before
 * UcConfigurationValidator.customValidate runs. The issue messages are printed, optionally written
 * to a report file, and any non-empty output gives exit code -1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiExpression;
import com.pelnelio.ss.framework.uc.core.api.validate.ComponentRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.config.DefineParser;
import com.pelnelio.ss.framework.uc.internal.api.project.setup.UcConfigurationValidator;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.mixin.PythonDryRunnerCommonOptions;
import com.pelnelio.uc.cli.internal.command.pyvalidate.PyComponentIdDryRun;
import com.pelnelio.uc.cli.internal.command.pyvalidate.PyConfigurableDryRun;
import com.pelnelio.uc.cli.internal.command.pyvalidate.PyValidationProjectDryRun;
import com.pelnelio.uc.cli.internal.command.pyvalidate.UserAdded;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Runs a validation script without a project, so anyone running this command has to supply exactly
 * the data the script needs.
 */
@CommandLine.Command(name = "validation-test",
	description = "Run a validation script without a project context by manually supplying #define values, selected components, and libraries." +
		" Most arguments can take long lists of things with spaces, so be sure to double-quote all relevant arguments.")
public final class UcCliPythonDryRunner implements Callable<Integer> {

	@CommandLine.Mixin
	private BaseOptions cliConfig;

	@CommandLine.Mixin
	private CliSdk sdkBase;

	@CommandLine.Mixin
	private CliSlcSdk ptcSdkBase;

	@CommandLine.Mixin
	private PythonDryRunnerCommonOptions dryOptions;

	@CommandLine.ParentCommand
	private CliRoot root;

	/**
	 * Ids are compared exactly against ApiId.id(), and all component rules for a matching API are
	 * dropped; APIs from the add list are inserted afterwards, so they survive even if also named
	 * here.
	 */
	@CommandLine.Option(names = {"-noapi", "--no-api-list"},
		description = {"comma separated list of apis that should be removed from consideration, even if a selected component would " +
			"otherwise be providing said api."},
		paramLabel = "NO_API_LIST", split = ",")
	private List<String> apiSubtract = new ArrayList<>();

	@Override
	public Integer call() {
		var feedback = root.feedback(cliConfig);

		return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
			.map(sdk -> runDryRunner(sdk, feedback))
			.orElseThrow(SdkRequiredException::new);
	}

	/**
	 * APIs must be computed before the component listings are handled, because each config file's
	 * condition is evaluated against that API set.
	 */
	private int runDryRunner(IUcSdkContent sdk, ICliOutput feedback) {
		var script = ValidationScript.fromFile(feedback.resolve(dryOptions.scriptPath()));
		var finalLibraries = parseLibraries(dryOptions.libraries(), feedback);

		var framework = sdk.framework();
		var pyApi = new PyValidationProjectDryRun(framework);

		var generatedConfigs = new HashMap<String, PyConfigurableDryRun>();
		parseDefines(dryOptions.componentDefines(), pyApi, generatedConfigs, feedback);

		ImmutableSetMultimap<ApiId, ComponentRule> apis = ImmutableSetMultimap.of();
		if (!Strings.isNullOrEmpty(dryOptions.componentIds())) {
			// For example, the entry "comp_a inst0 inst1" yields component comp_a, which later
			// gets the two instances inst0 and inst1.
			var compAndInstances = CommonSplitters.CSV.splitToList(dryOptions.componentIds());

			// the first entry will be a component, the rest will be instances
			final var components = compAndInstances.stream().
				map(compInsta -> SPACE.split(compInsta).iterator().next())
				.collect(Collectors.toList());

			apis = computeAvailableApis(framework, components);

			// now handle trickier stuff -- we need to actively update the project with needed things for component activation....
			for (var compInsta : compAndInstances) {
				handleComponentListing(compInsta, framework, apis.keySet(), pyApi, generatedConfigs, feedback);
			}
		}

		// When no component ids are given, apis remains empty, so the provided set is empty and
		// the add list is never consulted.
		pyApi.setProvided(apis.keySet().stream().map(ApiId::id).collect(Collectors.toSet()));

		// A null value means no report is written; otherwise the path is resolved against the
		// working directory.
		final Path reportDestination = dryOptions.report() != null ? feedback.workingDirectory().resolve(dryOptions.report()) : null;

		// every component of the sdk is known to the dry-run project
		framework.allComponents().map(IUcSharedMetadata::id).forEach(pyApi::registerComponentToSdk);

		var output = UcConfigurationValidator.customValidate(Collections.singletonList(script), finalLibraries, pyApi, feedback.unifiedLogger())
			.map(ConfigValidationIssue::message).collect(Collectors.joining(System.lineSeparator()));

		// Always print the output, even when a report file is written
		feedback.out().println(output);

		reportResults(reportDestination, output, feedback);

		// Any issue message makes the output non-empty, which turns into exit code -1.
		return Strings.isNullOrEmpty(output) ? IApplication.EXIT_OK : -1;
	}

	/**
	 * A directory path only produces a printed message. An existing file is overwritten with the
	 * output, and an IOException is logged as a user error instead of being thrown.
	 */
	public static void reportResults(Path reportDestination, String output, ICliOutput feedback) {
		try {
			if (reportDestination != null) {
				if (Files.isDirectory(reportDestination)) {
					feedback.out().println("cannot generate report -- path provided is a directory.");
				} else {
					if (!Files.exists(reportDestination)) {
						Files.createFile(reportDestination);
					}

					try (var reportWriter = Files.newBufferedWriter(reportDestination)) {
						reportWriter.write(output);
					}
				}
			}
		} catch (IOException e) {
			feedback.unifiedLogger().userError("Could not create report file due to " + e.getMessage(), e);
		}
	}

	/**
	 * Each entry must be exactly "path name", for example "lib/helpers.py helpers". Entries with
	 * any other token count are reported and skipped, and null or empty input gives an empty set.
	 */
	public static Set<ValidationScript> parseLibraries(String rawLibraries, ICliOutput feedback) {
		var libraries = new HashSet<ValidationScript>();

		if (!Strings.isNullOrEmpty(rawLibraries)) {
			for (var lib : CommonSplitters.CSV.split(rawLibraries)) {
				var pathAndName = ImmutableList.copyOf(SPACE.split(lib));

				if (pathAndName.size() != 2) {
					feedback.out().println("Library entry '" + lib + " is not divided properly into library path/name by a single space");
					continue;
				}

				var libPath = pathAndName.get(0);
				var libName = pathAndName.get(1);

				libraries.add(ValidationScript.fromNamedFile(feedback.resolve(libPath), libName));
			}
		}

		return libraries;
	}

	/**
	 * Each entry must be exactly "NAME VALUE". Malformed entries are reported and skipped, and a
	 * repeated name replaces the earlier configurable in generatedConfigs.
	 */
	public static void parseDefines(String rawDefines, PyValidationProjectDryRun pyProject, Map<String, PyConfigurableDryRun> generatedConfigs, ICliOutput feedback) {
		if (!Strings.isNullOrEmpty(rawDefines)) {
			for (var defineAndValue : CommonSplitters.CSV.split(rawDefines)) {

				var defVal = ImmutableList.copyOf(SPACE.split(defineAndValue));

				if (defVal.size() != 2) {
					feedback.out().println("#define entry '" + defineAndValue + "' is not divided properly into define/value by a single space.");
					continue;
				}

				generatedConfigs.put(defVal.get(0), pyProject.addConfigurable(defVal.get(0), defVal.get(1)));
			}
		}
	}

	/**
	 * Only unconditional APIs of the listed components are counted, and ids not found in the SDK
	 * are silently dropped here.
	 */
	private ImmutableSetMultimap<ApiId, ComponentRule> computeAvailableApis(IUcFramework framework, Collection<String> componentIds) {
		var initialApis = UcApiUtils.totalApisUnconditional(componentIds.stream()
			.map(framework::findComponent).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));

		var convertedApis = ImmutableSetMultimap.<ApiId, ComponentRule>builder();

		if (!apiSubtract.isEmpty()) {
			var ignore = apiSubtract.stream().collect(Collectors.toSet());

			// For example, with initial APIs a and b and a subtract list of b, only a and its
			// rules are copied.
			for (var existing : initialApis.keySet()) {
				if (!ignore.contains(existing.id())) {
					convertedApis.putAll(existing, initialApis.get(existing));
				}
			}
		} else {
			convertedApis.putAll(initialApis);
		}

		// add in API we want to add
		for (String api : dryOptions.apiAdd()) {
			var userAdded = new UserAdded(api);
			convertedApis.put(ApiId.make(api), new ComponentRule(userAdded, userAdded.rule()));
		}

		return convertedApis.build();
	}

	/**
	 * The first space-separated token is the component and the remaining tokens are its instances.
	 * The component is selected in the dry-run project even when the SDK lacks it, and only its
	 * config files are skipped in that case.
	 */
	private static void  handleComponentListing(String compAndInstances, IUcFramework framework, Set<ApiId> totalApis, PyValidationProjectDryRun pyApi,
											   Map<String, PyConfigurableDryRun> generatedConfigs, ICliOutput feedback) {
		var compInsta = SPACE.split(compAndInstances).iterator();

		var componentName = compInsta.next();

		var pyComp = pyApi.selectComponent(componentName);

		// all remaining items should be instances.
		var instances = new ArrayList<String>();
		while (compInsta.hasNext()) {
			var nextInstance = compInsta.next();
			instances.add(nextInstance);
			pyComp.addInstance(nextInstance);
		}

		var found = framework.findComponent(componentName);

		if (found.isPresent()) {
			var c = found.get();

			// iterate over each config file -- ignoring stuff that isn't viable due to conditional application.
			for (var cfgCond : c.configFiles()) {
				// Config files whose condition the computed API set does not satisfy contribute no
				// defines.
				if (!ApiExpression.create(cfgCond, totalApis).satisfied()) {
					continue;
				}

				var cfg = cfgCond.data().data();
				var cfgFile = cfg.sourceFile();
				var cfgFileName = cfgFile.getFileName().toString();

				try (var reader = Files.newBufferedReader(cfgFile)) {
					DefineParser.parseDefines(reader).forEach(nextDefine -> {

						var modifiedDefines = new ArrayList<String>();
						// For example, a define named FOO_INSTANCE_EN with instances uart0 and
						// uart1 becomes FOO_uart0_EN and FOO_uart1_EN; without instances the name
						// is kept unchanged.
						if (!instances.isEmpty()) {
							for (var ins : instances) {
								modifiedDefines.add(nextDefine.getName().replace("INSTANCE", ins));
							}
						} else {
							modifiedDefines.add(nextDefine.getName());
						}

						for (var define : modifiedDefines) {
							// "connect" #define to the component AND config file
							PyComponentIdDryRun glue = pyApi.tieConfigurableToComponent(define, c.id(), nextDefine.getExpansion());
							// The configurable is looked up only after tieConfigurableToComponent,
							// and it is then linked to both the component glue and the config file
							// name.
							PyConfigurableDryRun pyConfg = pyApi.defineIdToDefine().get(define);
							pyConfg.tieToComponent(glue);
							pyConfg.tieToFile(cfgFileName);
						}
					});
				} catch (NoSuchFileException e) {
					// A missing config file is only a warning, and the loop continues with the
					// component's other config files.
					feedback.unifiedLogger().userWarning("Potential .slcc metadata error: config file " + cfg + " from " + c.id() + " does not exist.", e);
				} catch (IOException e) {
					feedback.unifiedLogger().userWarning("Unexpected error opening config file " + cfgFile + ": " + e.getMessage(), e);
				}

			}

		} else {
			feedback.out().println("Component " + componentName + " not in sdk. Ignoring.");
		}

	}

	/**
	 * Because results are trimmed and empty strings dropped, runs of spaces act as one separator;
	 * "path   name" still splits into two tokens.
	 */
	static final Splitter SPACE = Splitter.on(' ').omitEmptyStrings().trimResults();
}
