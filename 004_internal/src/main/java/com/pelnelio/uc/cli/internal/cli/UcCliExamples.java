/*
 * Implements the "examples" SDK command. It scans the SDK framework directory for .slcp project
 * files and loads each one. It can then print a report, list the slcp paths, packages or
 * qualities, or generate template XML files and register them in per-package properties files. run
 * first builds one map from package name to a quality-keyed multimap of ProjectResult, and print,
 * list and generate then read that same map, in that order. Projects that fail to load are kept
 * under a fixed error package name with UNKNOWN quality rather than dropped. When printing is
 * requested, it removes that error group from the shared map, so the listing and generation run
 * afterwards no longer see failed projects.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.model.StudioModelFactory;
import com.pelnelio.ss.platform.api.descriptor.core.model.util.StudioModelUtils;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.UcExampleDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * This class extends the commands available on the CLI.
 *
 */
public class UcCliExamples extends UcCliSdkOperation {

	/**
	 * Values are comma-separated directories, each resolved through feedback; an slcp file is kept
	 * only if its path starts with one of them.
	 */
	private static final String OPT_FILTER_DIR = "fdir";

	private static final String OPT_FILTER_PKG = "fpkg";

	private static final String OPT_FILTER_QUALITY = "fqual";

	private static final String OPT_GENERATE = "g";

	/**
	 * Optional path to the package mapping file; when it is absent, runGeneration loads the SDK's
	 * default definition instead.
	 */
	private static final String GENERATE_PKG_MAPPING = "m";

	/**
	 * This option takes a value, and printContentListing matches it by substring, so "slcps" or
	 * "packages" also select a listing.
	 */
	private static final String OPT_LIST = "l";

	private static final String LIST_TYPE_SLCP = "slcp";

	private static final String LIST_TYPE_PACKAGE = "pkg";

	private static final String LIST_TYPE_QUALITY = "quality";

	private static final String OPT_PRINT = "p";

	/**
	 * Suppresses both the load-failure section and the per-project warnings in the printed report.
	 */
	private static final String OPT_NO_WARN = "w";

	private static final String NL = System.lineSeparator();

	@Override
	public String name() {
		return "examples";
	}

	@Override
	public String description() {
		return "Commands for the UC examples found in an SDK";
	}

	@Override
	public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception {
		boolean generate = programInput.hasOption(OPT_GENERATE);
		String pkgMap = programInput.getOptionValue(GENERATE_PKG_MAPPING);
		boolean print = programInput.hasOption(OPT_PRINT);
		boolean nowarn = programInput.hasOption(OPT_NO_WARN);
		String listType = programInput.getOptionValue(OPT_LIST);
		// Each filter option may be given several times, and each value may hold comma-separated
		// entries (see stream). An empty set means no filtering on that criterion.
		Set<Path> filterDirs = stream(programInput, OPT_FILTER_DIR).filter(Objects::nonNull).map(dir -> feedback.resolve(dir)).collect(Collectors.toSet());
		Set<String> filterPkgs = stream(programInput, OPT_FILTER_PKG).filter(Objects::nonNull).map(String::toLowerCase).collect(Collectors.toSet());
		// Packages and qualities are lower-cased here and compared against the lower-cased names, so
		// both filters ignore case.
		Set<String> filterQuals = stream(programInput, OPT_FILTER_QUALITY).filter(Objects::nonNull).map(String::toLowerCase).collect(Collectors.toSet());

		// With none of generate, print or list requested there is nothing to do, so the usage is
		// shown and showHelp supplies the result.
		if (!generate && !print && TextUtils.isEmpty(listType)) {
			feedback.err.write(new StringBuilder("No arguments specified!").append(NL).toString());
			return showHelp(createGenerationOptions(), feedback);
		}

		Map<String, Multimap<ComponentQuality, ProjectResult>> projectMapping;
		// Files.find walks every depth under the framework directory and holds open directory
		// handles, so try-with-resources closes them. The directory filter is applied during the
		// walk, so files outside the requested directories are never loaded. Path.startsWith
		// compares whole path components, so a filter of /sdk/app does not match /sdk/apps/x.slcp.
		try (Stream<Path> slcpFiles = Files.find(
				sdk.framework().directory().toPath(),
				Integer.MAX_VALUE,
				(path, attributes) -> path.toString().endsWith(".slcp") && attributes.isRegularFile() &&
						(filterDirs.isEmpty() || filterDirs.stream().anyMatch(dir -> path.startsWith(dir))))) {
			// Projects load in parallel, and toMap groups them by packaged name into a TreeMap, so
			// packages come out in alphabetical order. Each project first gets its own
			// single-entry multimap, and the merge function folds later ones for the same package
			// into the first. For example, two projects packaged as X with qualities A and B end
			// up in one multimap with keys A and B.
			projectMapping = slcpFiles
				.parallel()
				.map(path -> ProjectResult.create(sdk, path.toFile()))
				.filter(project -> filterPkgs.isEmpty() || filterPkgs.contains(project.packaged().toLowerCase()))
				.filter(project -> filterQuals.isEmpty() || filterQuals.contains(project.quality().toString().toLowerCase()))
				.collect(Collectors.toMap(ProjectResult::packaged,
						result -> {
							// Qualities are ordered by enum declaration order, and projects within
							// one quality are ordered by slcp file path. Results with the same
							// file therefore compare equal, and only one of them is kept.
							Multimap<ComponentQuality, ProjectResult> map = TreeMultimap.create(
									(first, second) -> Integer.compare(first.ordinal(), second.ordinal()),
									(left, right) -> left.slcpFile.compareTo(right.slcpFile));
							map.put(result.quality(), result);
							return map;
						},
						(first, second) -> {
							first.putAll(second);
							return first;
						},
						TreeMap::new));
		}

		// Printing runs before listing and generation and removes the error group from the map
		// they share.
		if (print) {
			printSlcpData(feedback, projectMapping, nowarn);
		}

		// An unknown list type makes the command fail with -1 before generation is attempted.
		if (!TextUtils.isEmpty(listType) && !printContentListing(projectMapping, listType, feedback)) {
			return -1;
		}

		if (generate && !runGeneration(sdk, feedback, pkgMap, projectMapping)) {
			return -1;
		}

		feedback.out.flush();
		return IApplication.EXIT_OK;
	}

	@Override
	public String helpSuffix() {
		return " [(g)enerate] [(l)ist] [(p)rint] ";
	}

	@Override
	public void addGenerationOptions(Options cOptions) {
		cOptions.addOption(OPT_GENERATE, "generate", false, "Generate the examples and demos based on the detected slcp files");
		cOptions.addOption(GENERATE_PKG_MAPPING, "pkgmap", true, "Path to the package mapping file that defines where each generated file"
				+ "should be added to for every package type.");
		cOptions.addOption(OPT_LIST, "list", true, "List the detected slcp, quality, or package for all slcp files found in the SDK");
		cOptions.addOption(OPT_PRINT, "print", false, "Print the slcp, quality, and packages found in the SDK in a human readable format");
		cOptions.addOption(OPT_NO_WARN, "nowarn", false, "Do not print any slcp warnings or errors");
		cOptions.addOption(OPT_FILTER_DIR, "filter_dir", true, "Only run for the selected directories. Generate will not run for this case.");
		cOptions.addOption(OPT_FILTER_PKG, "filter_pkg", true, "Only run for the selected packages");
		cOptions.addOption(OPT_FILTER_QUALITY, "filter_quality", true, "Only run for the selected qualities");
	}

	/**
	 * Loads the example definition, returning false when none is available. For each package that
	 * has a properties file, it writes one templates XML per quality next to that file and then
	 * records all of them in it. Packages whose propFile is null are skipped without a message.
	 */
	private boolean runGeneration(IUcSdkContent sdk, CliOutput feedback, String pkgMap, Map<String, Multimap<ComponentQuality, ProjectResult>> projectMapping)
			throws IOException {
		UcExampleDefinition exampleDef = pkgMap == null
				? UcExampleDefinition.loadDefault(sdk)
				: UcExampleDefinition.load(feedback.resolve(pkgMap));

		if (exampleDef == null) {
			return false;
		}
		for (Map.Entry<String, Multimap<ComponentQuality, ProjectResult>> pkgQualityProject : projectMapping.entrySet()) {
			String pkg = pkgQualityProject.getKey();

			File propFile = exampleDef.propFile(pkg);
			if (propFile == null) {
				continue;
			}

			String boardCompat = exampleDef.boardCompat(pkg);
			String partCompat = exampleDef.partCompat(pkg);
			Collection<Path> generatedFiles = new ArrayList<>();

			for (ComponentQuality quality : pkgQualityProject.getValue().keySet()) {
				// One templates file is generated per package and quality
				String templatesName = new StringBuilder(pkg).append("_").append(quality.toString()).append("_templates.xml").toString()
						.replace(" ", "_").toLowerCase();
				// The name joins package and quality, replaces spaces with underscores and
				// lower-cases the result. Package "My Pkg" with a quality printed as "Alpha" gives
				// my_pkg_alpha_templates.xml in the properties file's folder.
				Path templateFile = propFile.getParentFile().toPath().resolve(templatesName);
				generatedFiles.add(templateFile);
				// Each project of this quality becomes one descriptor, in the multimap's slcp-path
				// order, and the whole list is stored in one call.
				List<MDescriptor> descs = pkgQualityProject.getValue().get(quality).stream().map(project -> createTemplate(
						templateFile,
						project,
						boardCompat,
						partCompat)).collect(Collectors.toList());

				StudioModelUtils.storeMDescriptorsToFile(templateFile.toFile(), descs);
				feedback.out.write(new StringBuilder("Generating ")
						.append(templateFile.toString())
						.append(NL).toString());
			}
			// Properties are updated once per package, after all of its quality files, so the
			// collection holds every file generated for that package.
			writeProperties(propFile, generatedFiles, feedback);
		}

		return true;
	}

	/**
	 * Makes the prop.file.templatesFile line name every generated template, relative to the
	 * properties folder. New entries are inserted right after the key, each followed by a space.
	 * For example, the line "prop.file.templatesFile=a.xml" with a.xml and b.xml generated becomes
	 * "prop.file.templatesFile=b.xml a.xml". If no such line exists, one is appended. A read
	 * failure is reported on err and the file is left untouched.
	 */
	private void writeProperties(File propFile, Collection<Path> generatedFiles, CliOutput feedback) {
		Path propPath = propFile.toPath();
		Collection<String> lines;
		try {
			lines = Files.readAllLines(propPath);
		} catch (IOException e) {
			feedback.err.write(new StringBuilder("Failed to update properties file at ").append(propFile).toString());
			return;
		}
		Path propFolder = propPath.getParent();
		Collection<String> templFiles = generatedFiles
				.stream()
				.map(path -> propFolder.relativize(path))
				.map(Path::toString)
				.collect(Collectors.toList());

		Collection<String> newLines = new ArrayList<>();
		boolean found = false;
		for (String line : lines) {
			if (line.startsWith("prop.file.templatesFile=")) {
				found = true;
				String addedContent = "";
				for (String templFile : templFiles) {
					// This is a substring check against the whole line, so a file that is already
					// listed is not added a second time.
					if (line.contains(templFile)) {
						continue;
					}
					addedContent += new StringBuilder(templFile).append(" ").toString();
				}
				String newLine = line;
				if (!addedContent.isEmpty()) {
					newLine = newLine.replace("prop.file.templatesFile=", new StringBuilder("prop.file.templatesFile=")
							.append(addedContent).toString());
				}
				newLines.add(newLine);
			} else {
				newLines.add(line);
			}
		}

		if (!found) {
			// The leading and trailing newlines, plus the separator Files.write adds after each
			// element, put the appended key on its own line with blank lines around it.
			newLines.add(new StringBuilder("\n")
					.append("prop.file.templatesFile=").append(TextUtils.catenateStrings(templFiles, " ")).append("\n")
					.toString());
		}

		try {
			Files.write(propPath, newLines);
		} catch (IOException e) {
			feedback.err.write(new StringBuilder("Failed to update properties file at ").append(propFile).toString());
		}
	}

	/**
	 * Builds one template descriptor for a loaded project. projectFilePaths holds the slcp path
	 * relative to the template file's folder, and the board and part compatibility come from the
	 * package's definition.
	 */
	private MDescriptor createTemplate(Path templFile, ProjectResult project, String boardCompat, String partCompat) {
		MDescriptor mdesc = StudioModelFactory.eINSTANCE.createMDescriptor();
		mdesc.getProperties().put("namespace", "template.uc");
		mdesc.getProperties().put("keywords", CoreTypes.STRING_LIST.stringize(Arrays.asList(new String[]{ "universal configurator" })));
		mdesc.getProperties().put("ideCompatibility", "simplicity-ide");
		mdesc.getProperties().put("projectFilePaths", templFile.getParent().relativize(project.slcpFile.toPath()).toString());
		mdesc.getProperties().put("boardCompatibility", boardCompat);
		mdesc.getProperties().put("partCompatibility", partCompat);
		mdesc.getProperties().put("category", project.project.category());
		mdesc.setLabel(project.project.label());
		mdesc.setName(project.project.id());
		mdesc.setDescription(project.project.description());

		return mdesc;
	}

	/**
	 * Writes the load failures first, each slcp followed by its error messages, unless nowarn is
	 * set. It then writes the package report, or "No slcp files found". Because the error group is
	 * removed first, a run in which every project failed reports no slcp files after listing the
	 * errors.
	 */
	private void printSlcpData(CliOutput feedback, Map<String, Multimap<ComponentQuality, ProjectResult>> projectMapping, boolean nowarn) {
		// Have to deal with failing slcps first
		StringBuilder errorStr = new StringBuilder();
		Multimap<ComponentQuality, ProjectResult> errors = projectMapping.remove(ProjectResult.ERROR_STR);
		if (errors != null && !errors.isEmpty() && !nowarn) {
			errorStr.append(ProjectResult.ERROR_STR).append(NL);
			errors.values().forEach(result -> {
				errorStr.append(" - ").append(result.slcpFile).append(NL);
				result.engine.errors().forEachOrdered(issue -> errorStr.append("  = ").append(issue.message()).append(NL));
			});
		}
		feedback.out.write(errorStr.toString());

		StringBuilder listing = new StringBuilder();
		if (!projectMapping.isEmpty()) {
			generatePrintOutput(projectMapping, listing, nowarn);
		} else {
			feedback.out.write("No slcp files found");
		}
		feedback.out.write(listing.toString());
	}

	/**
	 * Builds a three-level indented report: each package, then each of its qualities in enum
	 * order, then each project's id and slcp path, followed by its warnings unless nowarn is set.
	 */
	private void generatePrintOutput(Map<String, Multimap<ComponentQuality, ProjectResult>> projectMapping, StringBuilder sb, boolean nowarn) {
		for (Map.Entry<String, Multimap<ComponentQuality, ProjectResult>> packageMap : projectMapping.entrySet()) {
			String packaged = packageMap.getKey();
			sb.append("Package: ").append(packaged).append(NL);
			Multimap<ComponentQuality, ProjectResult> qualityMap = packageMap.getValue();
			for (ComponentQuality quality : qualityMap.keySet()) {
				sb.append("  Quality: ").append(quality).append(NL);
				for (ProjectResult project : qualityMap.get(quality)) {
					sb.append("      Project: ").append(project.project.id()).append(" - ").append(project.slcpFile).append(NL);
					if (!nowarn && project.engine.hasWarnings()) {
						project.engine.warnings().forEachOrdered(issue -> sb.append("       - ").append(issue.message()).append(NL));
					}
				}
			}
		}
	}

	/**
	 * Chooses the listing by substring match on listType, checked in the order slcp, pkg/package,
	 * quality, so a value containing several of these uses the first. The slcp listing skips
	 * failed projects, and the quality listing is sorted by enum order. Entries are de-duplicated
	 * and joined by line separators with no trailing one. Any other value writes an error and
	 * returns false.
	 */
	private boolean printContentListing(Map<String, Multimap<ComponentQuality, ProjectResult>> projectMapping, String listType, CliOutput feedback) {
		Stream<String> listStream;
		if (listType.contains(LIST_TYPE_SLCP)) {
			listStream = projectMapping.values().stream()
					.map(Multimap::values)
					.flatMap(Collection::stream)
					.filter(r -> r.project != null)
					.map(r -> r.slcpFile)
					.map(File::getAbsolutePath);
		} else if (listType.contains(LIST_TYPE_PACKAGE) || listType.contains("package")) {
			listStream = projectMapping.keySet().stream();
		} else if (listType.contains(LIST_TYPE_QUALITY)) {
			listStream = projectMapping.values().stream()
					.map(Multimap::keySet)
					.flatMap(Collection::stream)
					.sorted((first, second) -> Integer.compare(first.ordinal(), second.ordinal()))
					.map(Enum::toString);
		} else {
			feedback.err.write(
					new StringBuilder("Unkown listing option ")
							.append(listType).append(". Only ")
							.append(LIST_TYPE_SLCP).append(", ")
							.append(LIST_TYPE_PACKAGE).append(", or ")
							.append(LIST_TYPE_QUALITY).append(" allowed.").toString());
			return false;
		}

		feedback.out.write(listStream.distinct().collect(Collectors.joining(NL)));
		return true;
	}

	/**
	 * Flattens all values given for an option into trimmed, non-empty comma-separated entries. For
	 * example, "-fpkg a, b" and "-fpkg ,c" together yield a, b and c. An absent option yields an
	 * empty stream.
	 */
	private Stream<String> stream(CommandLine programInput, String option) {
		String[] optionValues = programInput.getOptionValues(option);
		if (optionValues == null) {
			return Stream.empty();
		}

		return Stream.of(optionValues)
				.filter(Objects::nonNull)
				.map(s -> TextUtils.splitByCharacter(s, ','))
				.flatMap(ss -> Stream.of(ss))
				.map(String::trim)
				.filter(TextUtils::hasContent);
	}

	/**
	 * Pairs an slcp file with the project and parse engine loaded from it. A null project marks a
	 * load failure, which packaged and quality map to the error group and UNKNOWN.
	 */
	private static class ProjectResult {
		private static final String ERROR_STR = "Project loading failures";

		File slcpFile;
		IUcProject project;
		IMetaParseEngine engine;

		public static ProjectResult create(IUcSdkContent sdk, File slcpFile) {
			// Loading is delegated to CliUtility, and the rest of this class treats a null project
			// in the returned pair as a failed load.
			Pair<IUcProject, IMetaParseEngine> result = CliUtility.loadUnconnectedProject(sdk, slcpFile);
			return new ProjectResult(slcpFile, result.first, result.second);
		}

		public ProjectResult(File slcpFile, IUcProject proj, IMetaParseEngine engine) {
			this.slcpFile = slcpFile;
			this.project = proj;
			this.engine = engine;
		}

		public String packaged() {
			return project == null ? ERROR_STR : project.packagedAs();
		}

		public ComponentQuality quality() {
			return project == null ? ComponentQuality.UNKNOWN : project.quality();
		}
	}
}
