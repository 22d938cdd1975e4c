/*
 * Loads an SDK, gathers its example projects and workspaces grouped by package and then by
 * quality, and then prints them, lists one aspect of them, or writes template XML files and
 * updates each package's properties file. call() loads the SDK through the mixins and hands it to
 * runExamples. runExamples normalizes the filters, rejects empty or conflicting option sets,
 * builds a component framework with a virtual boards extension, and loads results on a 64-thread
 * pool that is shut down at the end. The one result map then flows through print, list and
 * generate in that order. Printing removes the two loading-failure entries from the map, so when
 * print is set, the later steps no longer see them.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.thread.PelnelioThreadFactory;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.model.util.StudioModelUtils;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.IUcExampleResult;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.model.UcExampleDefinition;
import com.pelnelio.uc.cli.internal.model.UcExampleProjectResult;
import com.pelnelio.uc.cli.internal.model.UcExampleResults;
import com.pelnelio.uc.cli.internal.model.UcExampleWorkspaceResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

@CommandLine.Command(
    name = "examples",
    description = "Commands for the Project Configuration Tools examples found in an SDK"
)
public final class UcCliExamples implements Callable<Integer> {
    /**
     * Only passed to root.feedback to build the output wrapper.
     */
    @CommandLine.Mixin
    private BaseOptions cliConfig;
    @CommandLine.Mixin
    private CliSdk sdkBase;
    /**
     * Loads the SDK together with sdkBase in call().
     */
    @CommandLine.Mixin
    private CliSlcSdk ptcSdkBase;
    /**
     * Injected by picocli from the parent command and used here only to obtain feedback.
     */
    @CommandLine.ParentCommand
    private CliRoot root;
    /**
     * Used only to print the usage text when conflicting compatibility options are given.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    /**
     * Raw directory strings, resolved in runExamples against the working location or the SDK
     * directory; the set collapses repeated entries.
     */
    @CommandLine.Option(names = { "-fdir", "--filter-dir" },
        description = "Only run for the selected directories. Generate will not run for this case.",
        paramLabel = "FILTER_DIRECTORY_LIST", split = ","
    )
    Set<String> filterDirectories = new HashSet<>();
    @CommandLine.Option(
        names = { "-fpkg", "--filter-pkg" },
        description = "Only run for the selected packages",
        paramLabel = "FILTER_PACKAGE_LIST",
        split = ","
    )
    Set<String> filterPackages = new HashSet<>();
    @CommandLine.Option(
        names = { "-fqual", "--filter-quality" },
        description = "Only run for the selected qualities",
        paramLabel = "FILTER_QUALITY_LIST",
        split = ","
    )
    Set<String> filterQuality = new HashSet<>();
    @CommandLine.Option(
        names = { "-g", "--generate" },
        description = "Generate the examples and demos based on the detected slcp files"
    )
    boolean generate;
    @CommandLine.Option(
        names = { "-pkgmap", "--package-map" },
        paramLabel = "PACKAGE_MAPPING_PATH",
        description = "Path to the package mapping file that defines where each generated file" +
            "should be added to for every package type."
    )
    String packageMap;
    /**
     * Null means no listing; the accepted values are the ListType constant names.
     */
    @CommandLine.Option(
        names = { "-l", "--list" },
        paramLabel = "LIST_TYPE",
        description = "List the detected slcp, slcw, quality, or package for all slc example files found in the SDK. " +
            "Valid values: ${COMPLETION-CANDIDATES}"
    )
    ListType listType;

    /**
     * Only used in the conflict check in runExamples; its value is not passed on to the loading
     * code.
     */
    @CommandLine.Option(
        names = {"-pkgcompat", "--package-compatibility"},
        description = "Use the compatibility stored in the generated examples metadata file. This is fast" +
            " but not entirely correct. It cannot be selected at the same time as --calculated_compatibility."
    )
    boolean usePackageCompatibility;
    /**
     * Copied to calcCompat and passed to the loader and to printExampleData.
     */
    @CommandLine.Option(
        names = { "-calccompat", "--calculated-compatibility"},
        description = "Use the compatibility generated from the valid set of boards. This is *slow*. It cannot be " +
            "selected at the same time as --package_compatibility."
    )
    boolean useCalcCompatibility;
    @CommandLine.Option(
        names = {"-scompat", "--show-compatibility"},
        description = "When using the print or list command, this will also generate and print the project compatibilities."
    )
    boolean showCompatibility;
    /**
     * One of the three actions; at least one of print, generate or list must be given.
     */
    @CommandLine.Option(
        names = { "-p", "--print" },
        description = ""
    )
    boolean print;

    private static final String NL = System.lineSeparator();

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);

        // Loads the SDK without showing warnings; if no SDK is found, an SdkRequiredException is
        // thrown instead of an exit code being returned.
        return ptcSdkBase.loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
            .map(sdk -> runExamples(sdk, feedback))
            .orElseThrow(SdkRequiredException::new)
            ;
    }

    /**
     * Run the logic to inspect and print the example information.
     * @param sdk - UC Sdk that is in context
     * @param feedback - wrapper for printing output
     * @return exit code
     */
    public int runExamples(IUcSdk sdk, ICliOutput feedback) {
        // Each filter is first resolved through feedback; if that path does not exist, it is
        // resolved against the SDK framework directory instead. For example, "app/demo" with no
        // local match becomes <sdk dir>/app/demo, and the fallback path is not checked for
        // existence.
        Set<Path> filterDirs = filterDirectories.stream()
            .map(d -> {
                Path resolved = feedback.resolve(d);
                if (Files.exists(resolved)) {
                    return resolved;
                } else {
                    return sdk.framework().directory().toPath().resolve(d);
                }
            })
            .collect(Collectors.toSet());
        // Package and quality filters are lower-cased with Locale.ROOT, so entries that differ
        // only in case merge into one.
        Set<String> filterPkgs = filterPackages.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        Set<String> filterQuals = filterQuality.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());

        // Returns -1 before any thread pool is created, so the early exits need no cleanup.
        if (!generate && !print && listType == null) {
            feedback.err().println("No arguments specified!");
            return -1;
        }
        boolean calcCompat = useCalcCompatibility;
        // Printed with print, not println, so the message runs straight into the usage text that
        // follows.
        if (useCalcCompatibility && usePackageCompatibility) {
            feedback.err().print("Both package and calculation compatibility cannot be selected at the same time.");
            spec.commandLine().usage(feedback.err());
            return -1;
        }

        // Daemon threads do not keep the JVM alive, and the finally block calls shutdown, which
        // stops new tasks without waiting for running ones.
        ExecutorService threadEngine = Executors.newFixedThreadPool(64,
            PelnelioThreadFactory.withName("Slc-Examples-Operation-Thread")
                .setDaemon(true)
                .create());

        try {
            // Without --package-map, the SDK's default definition is used; otherwise the given
            // path is resolved through feedback.
            UcExampleDefinition exampleDef = packageMap == null ? UcExampleDefinition.loadDefault(sdk) :
                UcExampleDefinition.load(sdk, feedback.resolve(packageMap));
            // The virtual boards listed in the definition are wrapped as an extra framework and
            // layered on the SDK framework, and the loader works against that combined framework.
            IUcAdditionalFramework virtualBoardsExtension = IUcAdditionalFramework.createWithCustoms(
                sdk.framework(), "virtual_boards", exampleDef.getVirtualBoards());
            IUcFramework componentFramework = UcProjectFramework.createWithSdkExtensions(sdk.framework(),
                ImmutableList.of(virtualBoardsExtension), false);

            // Warnings are joined with "\n" rather than NL, and the call runs even when the list
            // is empty.
            feedback.err().print(String.join("\n", exampleDef.warnings()));

            // Map<package, Multimap<quality, example result>>
            final Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping = new UcExampleResults(sdk, componentFramework,
                exampleDef, calcCompat, feedback, threadEngine)
                .load(filterDirs, filterPkgs, filterQuals);

            // The order matters: print runs first and removes the failure buckets that list and
            // generate would otherwise see.
            if (print) {
                // Print
                printExampleData(feedback, exampleMapping, showCompatibility, calcCompat);
            }

            if (listType != null) {
                // Print
                printContentListing(exampleMapping, listType, feedback);
            }

            if (generate) {
                try {
                    // Generation I/O errors are logged here, so the outer catch reports only
                    // failures to load the package mapping.
                    runGeneration(feedback, exampleDef, exampleMapping);
                } catch (IOException e) {
                    feedback.unifiedLogger().userError("Errors generating example project: " + e.getMessage(), e);
                }
            }

        } catch (IOException e) {
            feedback.unifiedLogger().userError("Errors loading package mappings: " + e.getMessage(), e);
        } finally {
            threadEngine.shutdown();
        }

        feedback.out().flush();
        // Load and generation errors are only logged. The exit code is EXIT_OK unless no action is given or the options conflict.
        return IApplication.EXIT_OK;
    }

    /**
     * For each package with a properties file, writes one template XML per quality next to that
     * file, then records the written files in it.
     */
    private void runGeneration(ICliOutput feedback, UcExampleDefinition exampleDef,
                               final Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping) throws
        IOException {
        for (var pkgQualityProject : exampleMapping.entrySet()) {
            String pkg = pkgQualityProject.getKey();
            File propFile = exampleDef.propFile(pkg);
            // Packages without a properties file are skipped entirely, including the error buckets
            // when print did not remove them.
            if (propFile == null) {
                // No propFile, nothing to generate to
                continue;
            }
            Collection<Path> generatedFiles = new ArrayList<>();
            for (ComponentQuality quality : pkgQualityProject.getValue().keySet()) {
                // Spaces become underscores and the name is lower-cased, for example package "foo"
                // with quality text "Alpha Test" gives "foo_alpha_test_templates.xml"; other
                // characters are kept as they are.
                String templatesName =
                    (pkg + "_" + quality.toString() + "_templates.xml").replace(" ", "_")
                    .toLowerCase(Locale.ROOT);
                Path templateFile = propFile.getParentFile().toPath().resolve(templatesName);
                generatedFiles.add(templateFile);

                // Results whose createTemplate returns null are dropped, but the file is still
                // stored when the list ends up empty.
                List<MDescriptor> descs = pkgQualityProject.getValue().get(quality)
                    .stream()
                    .map(p -> p.createTemplate(templateFile))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

                StudioModelUtils.storeMDescriptorsToFile(templateFile.toFile(), descs);
                feedback.out().print("Generating " + templateFile.toString() + NL);
            }
            // Runs once per package after all its quality files are written, with every template
            // path collected for that package.
            writeProperties(propFile, generatedFiles, feedback);
        }
    }

    /**
     * If reading fails, the method prints a message and returns without writing anything.
     */
    private void writeProperties(File propFile, Collection<Path> generatedFiles, ICliOutput feedback) {
        Path propPath = propFile.toPath();
        Collection<String> lines;
        try {
            lines = Files.readAllLines(propPath);
        } catch (IOException e) {
            feedback.err().print("Failed to update properties file at " + propFile);
            return;
        }

        Path propFolder = propPath.getParent();

        // The templates were resolved in the same folder as the properties file, so each relative
        // path is just the file name.
        Collection<String> templFiles = generatedFiles.stream()
            .map(propFolder::relativize)
            .map(Path::toString)
            .collect(Collectors.toList());

        Collection<String> newLines = new ArrayList<>();
        boolean found = false;
        // Every templatesFile line gets the same treatment: new names are put in front of the
        // existing value, and names the line already contains are skipped. For example,
        // "prop.file.templatesFile=a.xml" with a.xml and b.xml becomes
        // "prop.file.templatesFile=b.xml a.xml".
        for (String line : lines) {
            if (line.startsWith("prop.file.templatesFile=")) {
                found = true;
                StringBuilder addedContent = new StringBuilder();
                for (String templFile : templFiles) {
                    // This is a substring test, so a name that occurs inside a longer name already
                    // on the line also counts as present.
                    if (line.contains(templFile)) {
                        continue;
                    }
                    addedContent.append(templFile).append(" ");
                }
                String newLine = line;
                if (addedContent.length() != 0) {
                    newLine = newLine.replace("prop.file.templatesFile=", "prop.file.templatesFile=" + addedContent.toString());
                }
                newLines.add(newLine);
            } else {
                newLines.add(line);
            }
        }
        if (!found) {
            // With no existing key, a new space-separated entry is appended, surrounded by blank
            // lines.
            newLines.add("\nprop.file.templatesFile=" + TextUtils.catenateStrings(templFiles, " ") + "\n");
        }

        try {
            // The whole file is rewritten from the collected lines.
            Files.write(propPath, newLines);
        } catch (IOException e) {
            feedback.err().print("Failed to update properties file at " + propFile);
        }
    }

    private void printExampleData(ICliOutput feedback, Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping,
                                  boolean showCompat, boolean calcCompat) {

        StringBuilder errorStr = new StringBuilder();
        // The two failure buckets are taken out of the map so that the package output below does
        // not show them as packages, and the sections are separated by one blank line.
        for (String errorTitle : List.of("Workspace loading failures", "Project loading failures")) {
            var errors = exampleMapping.remove(errorTitle); // This should only return a single item
            if (errors != null && !errors.isEmpty()) {
                if (errorStr.length() > 0) {
                    errorStr.append(NL).append(NL);
                }
                errorStr.append(errorTitle).append(NL);
                errors.values()
                    .forEach(e -> {
                        errorStr.append(" - ").append(e.file()).append(NL);
                        e.errors().forEach(p -> errorStr.append("  = ").append(p.message()).append(NL));
                    });
            }
        }
        // Trimmed and printed without a trailing newline, and also when there were no errors.
        feedback.out().print(errorStr.toString().trim());

        if (showCompat) {
            if (calcCompat) {
                feedback.out().print("Calculating board compatibility. This will take some time..." + NL);
                feedback.out().flush();
            }
            // Calls boardCompat on every result in parallel, discarding the return values, so that
            // the compatibility work is done before the sequential printing that reads it again.
            exampleMapping.values().parallelStream()
                .flatMap(m -> m.values().stream())
                .forEach(IUcExampleResult::boardCompat);
        }

        // Checked after the failure buckets are removed, so a map that held only failures prints
        // "No slcp files found".
        if (!exampleMapping.isEmpty()) {
            generatePrintOutput(exampleMapping, feedback, showCompat);
        } else {
            feedback.out().print("No slcp files found");
        }
    }

    /**
     * Prints an indented tree of package, quality and example, with optional compatibility lines
     * and each example's warnings beneath it.
     */
    private void generatePrintOutput(Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping,
                                     ICliOutput feedback, boolean showCompat) {
        for (var pkgMap : exampleMapping.entrySet()) {
            String packaged = pkgMap.getKey();

            feedback.out().append("Package: ").append(packaged).append(NL);

            var qualityMap = pkgMap.getValue();

            for (ComponentQuality quality : qualityMap.keySet()) {
                feedback.out().append("  Quality: ").append(String.valueOf(quality)).append(NL);

                var examples = qualityMap.get(quality);
                for (var example : examples) {
                    feedback.out().append("      ").append(example.title()).append(": ").append(example.name())
                        .append(" - ").append(String.valueOf(example.file())).append(NL);

                    if (showCompat) {
                        feedback.out().append("              - Board Compatibility: ").append(example.boardCompat()).append(NL);
                        feedback.out().append("              - Part Compatibility: ").append(example.partCompat()).append(NL);
                        feedback.out().append("              - Toolchain Compatibility: ").append(example.toolchainCompat()).append(NL);
                        feedback.out().append("              - IDE Compatibility: ").append(example.ideCompatibility()).append(NL);
                    }

                    example.warnings().forEach(p -> feedback.out().append("       - ").append(p.message()).append(NL));

                    // Flushed after each example so that output appears while a long listing is
                    // still running.
                    feedback.out().flush();
                }
            }
        }
    }

    private void printContentListing(Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping, ListType listType,
                                     ICliOutput feedback) {
        Stream<String> listStream;
        switch (listType) {
            // The slcp and slcw listings keep only valid results of the matching result class and
            // print their absolute file paths.
            case slcp -> listStream = exampleMappingStream(exampleMapping, UcExampleProjectResult.class);
            case slcw -> listStream = exampleMappingStream(exampleMapping, UcExampleWorkspaceResult.class);
            // Lists the map keys, which include the failure bucket titles unless print has already
            // removed them.
            case pkg -> listStream = exampleMapping.keySet().stream();
            // Qualities from all packages are sorted by ordinal; distinct below then drops
            // repeats, for example a quality used by three packages is printed once.
            case quality -> listStream = exampleMapping.values().stream()
                .map(Multimap::keySet)
                .flatMap(Collection::stream)
                .sorted((a, b) -> Integer.compare(a.ordinal(), b.ordinal())) // Consistently sort it
                .map(Enum::toString);
            // Unreachable with the current four constants; it only fires if a constant is added
            // without a case here.
            default -> throw new RuntimeException("Enum added to ListType that is not handled: " + listType);
        }
        // Results are joined with NL, with no trailing newline.
        feedback.out().print(listStream.distinct().collect(Collectors.joining(NL)));
    }

    private Stream<String> exampleMappingStream(Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping,
                                                Class<?> clazz) {
        return exampleMapping.values().stream()
            .map(Multimap::values)
            .flatMap(Collection::stream)
            .filter(clazz::isInstance)
            .filter(IUcExampleResult::isValid)
            .map(IUcExampleResult::file)
            .map(File::getAbsolutePath);
    }

    /**
     * The lowercase constant names are the exact LIST_TYPE values accepted on the command line and
     * shown as completion candidates.
     */
    private enum ListType {
        slcp,
        slcw,
        pkg,
        quality,
    }
}
