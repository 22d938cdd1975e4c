/*
 * Generates SBOM files for either a project's components or every component of chosen SDK or
 * extension directories. call rejects --all-components combined with a project file, resolves and
 * checks any templates, loads the SDK, and stops with -8 when the SDK cannot produce an SBOM. It
 * then collects and sorts components, warns about bad SBOM metadata without failing, creates the
 * output folder, and feeds each chosen built-in format plus one Jinja output per template to a
 * single generator. Components come from a loaded project, or from a placeholder project when no
 * project is given. In that case autoselection validation can abort the run unless --force is set.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcCoreFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.UcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentContainer;
import com.pelnelio.ss.framework.uc.core.api.exception.UcConfigurationException;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.SlcwRegistryManager;
import com.pelnelio.ss.framework.uc.core.api.sbom.JinjaSbomOutput;
import com.pelnelio.ss.framework.uc.core.api.sbom.UcSbomGenerator;
import com.pelnelio.ss.framework.uc.core.api.sbom.UcSbomOutputTypes;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.SbomComponentValidation;
import com.pelnelio.ss.framework.uc.core.api.validate.sdk.ValidationType;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * The cli command implementation for the SBOM command
 */
@CommandLine.Command (name = "sbom", description = "Generate an SBOM file for the input components or project")
public final class UcCliSbom implements Callable<Integer>
{
    @CommandLine.Mixin
    private BaseOptions cliConfig;

    @CommandLine.Mixin
    private CliProject projectBase;

    @CommandLine.Mixin
    private CliSdk sdkBase;

    @CommandLine.Mixin
    private CliSlcSdk ptcSdkBase;

    @CommandLine.Mixin
    private CliForce force;

    @CommandLine.ParentCommand
    private CliRoot root;

    /**
     * Due to the ability to create multiple outputs, there must be at least one of the output formats or jinja files.
     */
    @CommandLine.ArgGroup (exclusive = false, multiplicity = "1..*")
    OutputFormats outputFormats;

    // Grouped options; the group's multiplicity makes picocli require at least one flag or
    // template. Each boolean flag maps to one built-in output type.
    static class OutputFormats
    {
        @CommandLine.Option (names = "--cyclone-xml", description = "The CycloneDX XML output format.")
        private boolean cycloneXml;

        @CommandLine.Option (names = "--cyclone-json", description = "The CycloneDX JSON output format.")
        private boolean cycloneJson;

        @CommandLine.Option (names = "--spdx-default", description = "The SPDX default (tag:value) output format.")
        private boolean spdxDefault;

        @CommandLine.Option (names = "--spdx-json", description = "The SPDX JSON output format.")
        private boolean spdxJson;

        /**
         * Repeatable option; left null when no --template is given, which call checks before
         * resolving.
         */
        @CommandLine.Option (names = "--template", description = "A custom Jinja formatted template to generate for.")
        private List<String> templatePaths;

        private Collection<UcSbomOutputTypes> outputs()
        {
            List<UcSbomOutputTypes> outputs = new ArrayList<>();
            if (this.cycloneJson)
            {
                outputs.add(UcSbomOutputTypes.CycloneDX_Json);
            }

            if (this.cycloneXml)
            {
                outputs.add(UcSbomOutputTypes.CycloneDX_Xml);
            }

            if (this.spdxDefault)
            {
                outputs.add(UcSbomOutputTypes.SPDX_Default);
            }

            if (this.spdxJson)
            {
                outputs.add(UcSbomOutputTypes.SPDX_JSON);
            }

            // Checked on every call after the list is built. If the enum ever has a count other
            // than four, every SBOM run fails here, so any new output type needs a matching flag
            // above and a new count.
            if (UcSbomOutputTypes.values().length != 4)
            {
                throw new IllegalStateException("New SBOM output type not added. Please add a CLI command for it.");
            }

            return outputs;
        }
    }

    @CommandLine.Option (names = { "-o", "--output" }, description = "The output folder to generate the SBOM files into.", required = true)
    private String outputFolder;

    @CommandLine.Option (names = "--no-autoselection", negatable = true, description = "Disable SLCC autoselection to only use the explicitly requested components. This will also disable any warnings about autoselection.")
    private boolean noAutoselection;

    // Defaults to an empty list, so the isEmpty checks work when the option is absent. Values are
    // split on commas.
    @CommandLine.Option(names = "--all-components", split = ",", description = "Add every component from a comma separated list of input SDK or extension path to the SBOM. This is a  utility command that's fully equivalent to '--with=<every_component>'. This cannot be specified with the -p command.")
    private List<String> allSdkComponents = List.of();

    @Override
    public Integer call() throws Exception
    {
        ICliOutput feedback = this.root.feedback(this.cliConfig);

        // Rejected with -8 before any template, SDK or project is loaded.
        if (!this.allSdkComponents.isEmpty() && TextUtils.hasContent(this.projectBase.projectLocation()))
        {
            feedback.unifiedLogger().userError("--all-components and -p/--project-file cannot both be specified.", null);
            return -8;
        }

        // Stays empty when no template is given. Every template that is not a regular file is
        // collected and reported in one exception, before the SDK is loaded.
        Collection<Path> templatePaths = List.of();
        if (this.outputFormats.templatePaths != null)
        {
            templatePaths = this.outputFormats.templatePaths.stream()
                    .map(feedback::resolve)
                    .toList();

            var errors = templatePaths.stream()
                    .filter(t -> !Files.isRegularFile(t))
                    .toList();

            if (!errors.isEmpty())
            {
                throw new IllegalArgumentException("Requested template(s) do not exist at " + errors);
            }
        }

        // Warnings are suppressed while loading; a missing SDK throws SdkRequiredException instead
        // of returning a code.
        var sdk = this.ptcSdkBase.loadPtcSdk(feedback, this.sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS).orElseThrow(SdkRequiredException::new);
        if (!UcSbomGenerator.canRun(sdk.framework()))
        {
            feedback.unifiedLogger().userError("SBOM is not supported outside of SLC Specification version 12. Please update your SDK.", null);
            return -8;
        }

        var components = this.findComponents(sdk, feedback);
        this.validateComponents(components, feedback);

        var outputPath = feedback.resolve(this.outputFolder);
        // createDirectories succeeds when the folder already exists, so repeated runs can reuse
        // it.
        Files.createDirectories(outputPath);

        var outputFiles = this.runSbom(outputPath, templatePaths, components, feedback);

        if (!outputFiles.isEmpty())
        {
            feedback.out().println("Generated:");
            outputFiles.forEach(p -> feedback.out().println(" - " + p));
        }

        // Returns 0 even when metadata warnings were printed or no file was listed.
        return 0;
    }

    // Without --all-components, components come from the project. Otherwise each listed path is
    // resolved and normalized, matched to the SDK or one of its extensions, and every component of
    // each match is flattened and sorted.
    private List<IUcComponent> findComponents(final IUcSdk sdk, final ICliOutput feedback) throws UcConfigurationException
    {
        if (this.allSdkComponents.isEmpty())
        {
            return this.projectComponents(sdk, feedback);
        }

        this.noAutoselection = true;
        return this.allSdkComponents.stream()
                .map(feedback::resolve)
                .map(Path::normalize)
                .map(p -> this.frameworkFromPath(sdk.framework(), p))
                .flatMap(IUcComponentContainer::allComponents)
                .sorted(this::compareComps)
                .toList();
    }

    // A failed load is fatal only when a project path was given; with no path, a placeholder
    // project is used instead. The framework must be set on the project before the command-line
    // modifications run, because they act on that project.
    private List<IUcComponent> projectComponents(final IUcSdk sdk, final ICliOutput feedback) throws UcConfigurationException
    {
        SltSdkFeatures sltFeatures = SltSdkFeatures.fromMixin(this.sdkBase, feedback);
        final var projOpt = this.projectBase.loadProject(sdk, feedback, sltFeatures, true, false, true, this.force.forceOperations());

        if (projOpt.isEmpty() && TextUtils.hasContent(this.projectBase.projectLocation()))
        {
            throw new UcException("Failed to load requested project. Exiting.", -8);
        }

        final IUcProjectMutable project = projOpt.orElseGet(() -> this.createFakeProject(sdk, feedback));
        final IUcProjectFramework framework = this.framework(sdk, project, feedback);
        project.setUcFramework(framework);

        this.projectBase.runCliProjectModifications(project, sltFeatures, true, this.force.forceOperations(), false, feedback);

        return this.projectComponents(project, feedback);
    }

    // Builds a project context rooted at "temp.slcp" resolved from the working location and
    // returns its project setup data.
    private IUcProjectMutable createFakeProject(final IUcSdk sdk, final ICliOutput feedback)
    {
        final var fakeDir = feedback.resolve("temp.slcp");
        return (IUcProjectMutable) UcContext.existingContext(sdk, false, fakeDir, fakeDir, false, SlcwRegistryManager.primaryRegistry(), feedback.unifiedLogger()).setupData(IUcProject.SETUP_ID);
    }

    // Keeps one extension per soft reference. For example, with versions 1.0 and 2.0 and neither
    // requested, 2.0 wins. If 1.0 is requested it wins whichever comes first, and if both are
    // requested the one seen first stays.
    private IUcProjectFramework framework(final IUcSdk sdk, final IUcProject project, final ICliOutput feedback)
    {
        final var sdkExts = project.requestedSdkExtensions();
        final Map<IUcSdkExtensionSoftReference, IUcAdditionalFramework> exts = new HashMap<>();

        for (var entry : sdk.framework().sdkExtensions().entrySet())
        {
            // the goal is to select requested SdkExtensions over unrequested ones, and otherwise highest version
            exts.compute(entry.getKey().softRef(), (k, e) ->
            {
                if (e == null)
                {
                    return entry.getValue();
                }

                if (sdkExts.contains(e.extensionId()))
                {
                    return e;
                }

                if (sdkExts.contains(entry.getKey()))
                {
                    return entry.getValue();
                }

                if (entry.getValue().semVersion().compareTo(e.semVersion()) > 0)
                {
                    return entry.getValue();
                }

                return e;
            });
        }

        return UcProjectFramework.createWithSdkExtensions(sdk.framework(), exts.values(), false);
    }

    // Path equality is exact, so the input must match the framework directory after normalization.
    // The core SDK directory is checked before extensions, and no match throws with code -8.
    private IUcFrameworkCommon frameworkFromPath(final IUcFramework fwk, final Path fwkPath)
    {
        if (Objects.equals(fwk.directory().toPath(), fwkPath))
        {
            return fwk;
        }

        return fwk.sdkExtensions().values().stream()
                .filter(f -> Objects.equals(f.directory().toPath(), fwkPath))
                .findFirst()
                .orElseThrow(() -> new UcException("Failed to find SDK or Extension for " + fwkPath, -8));
    }

    // Autoselection always runs first. With --no-autoselection, only user-selected components are
    // kept, and no validation check is made. Otherwise validation failures throw unless --force is
    // set. Ids the framework cannot resolve are dropped by the flatMap.
    private List<IUcComponent> projectComponents(final IUcProject project, final ICliOutput feedback)
    {
        project.autoSelect();
        Stream<String> projectComponentStream = project.selectedComponents().map(IConditional::data);

        if (this.noAutoselection)
        {
            projectComponentStream = projectComponentStream.filter(c -> project.selectionMetaFor(c).isUserSelected());
        }
        else if (!CliGenerator.internalValidationApi(project, feedback) && !this.force.forceOperations())
        {
            throw new UcException("Component autoselection errors exist. Either fix them, list every required component and use '--no-autoselection', or use '--force' to ignore the errors");
        }

        return projectComponentStream
                .flatMap(c -> project.ucFramework().findComponent(c).stream())
                .sorted(this::compareComps)
                .toList();
    }

    // Components of the core framework sort first, those of other frameworks by frameworkId, and
    // within one framework by component id. For example, core "zeta" comes before extension
    // "alpha".
    private int compareComps(final IUcComponent comp1, final IUcComponent comp2)
    {
        if (!Objects.equals(comp1.framework(), comp2.framework()))
        {
            if (comp1.framework() instanceof IUcCoreFramework)
            {
                return -1;
            }

            if (comp2.framework() instanceof IUcCoreFramework)
            {
                return 1;
            }

            return comp1.framework().frameworkId().compareTo(comp2.framework().frameworkId());
        }

        return comp1.id().compareTo(comp2.id());
    }

    // Only warns and never fails the command. An empty list skips validation, and only SBOM
    // metadata issues are printed, one line each, naming at most three affected components.
    private void validateComponents(final Collection<IUcComponent> components, final ICliOutput feedback)
    {
        if (components.isEmpty())
        {
            return;
        }

        var results = SbomComponentValidation.validate(components);
        if (results.passed())
        {
            return;
        }

        feedback.out().println("WARNING: Some Components had invalid SBOM metadata");
        feedback.out().println("The output SBOM files may be invalid or incomplete.");

        for (var issue : results.isssuesForType(ValidationType.SBOM_METADATA))
        {
            var affectedComponents = issue.affected().stream()
                    .limit(3) // list at most three affected components
                    .collect(Collectors.toList());

            var sb = new StringBuilder(" - ").append(issue.issueOnly())
                    .append(issue.partialMessage(affectedComponents));
            feedback.out().println(sb);
        }

        feedback.out().println();
    }

    // Built-in outputs are added in outputs() order, followed by templates in the order given.
    // Each template writes into the output folder under its own file name with ".jinja" removed,
    // e.g. "notice.txt.jinja" becomes "notice.txt". Two templates with the same file name
    // therefore target the same output file.
    private Collection<Path> runSbom(final Path outputPath,
                                     final Collection<Path> templatePaths,
                                     final List<IUcComponent> components,
                                     final ICliOutput feedback)
    {
        var generator = UcSbomGenerator.create().addComponent(components);
        this.outputFormats.outputs().stream()
                .map(c -> c.create(outputPath))
                .forEachOrdered(generator::addOutput);

        templatePaths.stream()
                .map(t -> new JinjaSbomOutput(t, outputPath.resolve(t.getFileName().toString().replace(".jinja", ""))))
                .forEachOrdered(generator::addOutput);

        return generator.generate();
    }
}
