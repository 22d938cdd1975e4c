/*
 * Loads a .slcp project for CLI commands and applies command-line changes to it. Picocli fills the
 * option fields and mixins, and the loadProject overloads funnel into
 * loadProjectContainerWithLocation, which resolves paths, picks a generation directory and reports
 * failures to the user. The Path-based loadProject finds the .slcp, also inside a directory, gets
 * a context through loadContext and hands it to loadProjectFromContext, which checks parse errors
 * and warnings. runCliProjectModifications then rebuilds the framework with any requested SDK
 * extensions, adds and removes the within/without components, and puts --configuration overrides
 * ahead of the project's own. Outcomes travel as Result values with success on the left, and
 * user-facing messages go through ICliOutput.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.framework.uc.api.project.IContextCreationIssue;
import com.pelnelio.ss.framework.uc.api.project.IUcContextManager;
import com.pelnelio.ss.framework.uc.api.project.UcContextRequest;
import com.pelnelio.ss.framework.uc.core.api.ConfigOverride;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcBackingStore;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.UcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcProjectComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcConfigurationException;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseStatus;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueUtils;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.SlcwRegistryManager;
import com.pelnelio.ss.framework.uc.core.api.project.state.ISessionApacks;
import com.pelnelio.ss.framework.uc.core.internal.api.context.IUcSetupSessionStrategy;
import com.pelnelio.ss.framework.uc.core.internal.api.context.OriginalSdkBasedApackLoading;
import com.pelnelio.ss.framework.uc.core.internal.api.context.SltApackLoading;
import com.pelnelio.ss.framework.uc.core.internal.api.context.UcContextSessionConfiguration;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.ss.framework.uc.core.internal.project.UcContextManager;
import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;
import com.pelnelio.uc.cli.internal.command.model.ProjectContainer;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.command.util.CliProjectUtils;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Allows for the injection of a project conversation flow
 */
public class CliProject {
    // -p/--project-file
    public static final ImmutableList<String> PROJECT_OPTIONS = ImmutableList.of("-p", "--project-file");

    /**
     * Mixin that supplies custom adapter packs; determineApackStrategy consults it when a context
     * is created.
     */
    @CommandLine.Mixin
    private CliExternalTools extTools;

    /**
     * Mixin holding the within and without component lists that runCliProjectModifications adds to
     * and removes from the project.
     */
    @CommandLine.Mixin
    private CliWithinWithout withinWithout;

    /**
     * Stays null when neither option is given, in which case loadProjectContainer returns empty
     * and prints an error only if the caller marked the project as required.
     */
    @CommandLine.Option(names = {"-p", "--project-file"}, paramLabel = "PROJECT_SLCP", description = "Location of .slcp project file for use with this operation. " +
            "This option can be ommitted if the project is referenced via a positional parameter.")
    private String projectLocation;

    /**
     * Raw text parsed by computeOverrides; null leaves the project's own configuration override
     * list untouched.
     */
    @CommandLine.Option(names = "--configuration", paramLabel = "CONFIGURATION_OVERRIDE_MAP", description = "Provides the same function as 'configuration' in the .slcp, " +
            "but command line options take precedence. " +
            "Takes a comma separated list of configuration changes. " +
            "A configuration change is the name of the configuration, a ':', and the value it should actually take. " +
            "Because conditions are not used, the same configurable cannot be referenced on the command line more than once.")
    private String configurationOverrides;

    /**
     * Option names for the destination, matching the names on the destination option below.
     */
    public static final ImmutableList<String> GEN_DEST_NAMES = ImmutableList.of("-d", "--export-destination");
    @CommandLine.Option(names = {"-d", "--export-destination"}, paramLabel = "DESTINATION", description = "Location that the generated project should go. " +
            "If not provided, then the slcp or slcw location will be used. " +
            "Generation location is used even for non-generating commands as information there can still contribute to project state.")
    private String destination; // may be null

    /**
     * Builds an instance without picocli parsing, so destination and configurationOverrides stay
     * null: no configuration is overridden and the generation directory falls back to the
     * project's folder or a temporary directory.
     */
    public static CliProject createDirectly(String projectLocation, CliWithinWithout withinWithout, CliExternalTools extTools) {
        CliProject projectCli = new CliProject();
        projectCli.extTools = extTools;
        projectCli.projectLocation = projectLocation;
        projectCli.withinWithout = withinWithout;
        return projectCli;
    }

    public String destination() {
        return destination;
    }

    public List<String> withinComponents() {
        return withinWithout.withinComponents();
    }

    public String projectLocation() {
        return projectLocation;
    }

    public CliExternalTools extTools() {
        return extTools;
    }

    /**
     * Standard project workflow: take in external data and load a project.
     */
    public Optional<IUcProjectMutable> loadProject(IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean forceReasonableGenDirectory, boolean required, boolean force) {
        // Passes false for skipModify, so CLI component and configuration changes are applied.
        return loadProject(sdk, feedback, sltFeatures, forceReasonableGenDirectory, required, false, force);
    }

    public Optional<IUcProjectMutable> loadProject(IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean forceReasonableGenDirectory, boolean required, boolean skipModify, boolean force) {
        // failOnWarnings is fixed to false on this path, and only the project is taken from the
        // container, so its warning list is dropped.
        return loadProjectContainer(sdk, feedback, sltFeatures, forceReasonableGenDirectory, required, false, skipModify, force)
                .map(ProjectContainer::project);
    }

    // sink for multiple project workflow loads
    private Optional<ProjectContainer> loadProjectContainer(IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean forceReasonableGenDestination, boolean required,
                                                            boolean failOnWarnings, boolean skipModify, boolean force) {
        // Uses the location from -p/--project-file and always allows missing components.
        return loadProjectContainerWithLocation(projectLocation, sdk, feedback, sltFeatures, forceReasonableGenDestination, required, failOnWarnings, true, skipModify, force);
    }

    Optional<ProjectContainer> loadProjectContainerWithLocation(String finalProjectLocation, IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures,
                                                                boolean forceReasonableGenDestination, boolean required,
                                                                boolean failOnWarnings, boolean allowMissingComponents, boolean skipModify, boolean force) {
        // ignoreWarnings defaults to false, so warnings are still checked and logged.
        return loadProjectContainerWithLocation(finalProjectLocation, sdk, feedback, sltFeatures, forceReasonableGenDestination, required, failOnWarnings, allowMissingComponents, skipModify, force, false);
    }

    Optional<ProjectContainer> loadProjectContainerWithLocation(String finalProjectLocation, IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures,
                                                                boolean forceReasonableGenDestination, boolean required,
                                                                boolean failOnWarnings, boolean allowMissingComponents, boolean skipModify, boolean force, boolean ignoreWarnings) {
        // A missing location is not an error for optional projects: the method returns empty
        // quietly unless required is set.
        if (finalProjectLocation == null) {
            if (required) {
                feedback.err().println("Project location was not supplied.");
            }
            return Optional.empty();
        }

        // Resolved through feedback so a relative destination follows the same base as the project
        // file.
        Path exportDestination = destination != null ? feedback.resolve(destination) : null;

        try {
            // When the caller does not ask for a reasonable destination, any -d value is replaced
            // by a freshly created temporary directory prefixed emptyGen, and the context is built
            // against that empty folder instead.
            if (!forceReasonableGenDestination) {
                exportDestination = Files.createTempDirectory("emptyGen");
            }
            Path projFile = feedback.resolve(finalProjectLocation);
            Result<ProjectContainer, ? extends UcException> ucProj = loadProject(projFile, exportDestination, sdk, feedback, sltFeatures, failOnWarnings, allowMissingComponents, skipModify, force, ignoreWarnings);
            // Result keeps success on the left; an error here is logged as an internal error with
            // its exception, and the user is pointed to earlier output.
            if (!ucProj.isLeft()) {
                UcException exception = ucProj.error();
                feedback.unifiedLogger().internalError(exception.getMessage(), exception);
                feedback.err().println("Project could not be loaded. Refer to earlier errors or logs for details.");
                return Optional.empty();
            }
            assert ucProj.isLeft();
            return Optional.of(ucProj.left());
        } catch (UcParsingException | UcConfigurationException | IOException e) {
            feedback.unifiedLogger().userError("Could not load project due to " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Loads a project from a file with further options
     * @param genDir generation location
     * @param feedback provides the interface for user feedback (and the correct location for resolving file references)
     */
    public Result<ProjectContainer, UcException> loadProject(Path projFile, Path genDir, IUcSdkContent sdk, ICliOutput feedback, SltSdkFeatures sltFeatures, boolean failOnWarnings, boolean allowMissingComponents, boolean skipModify, boolean force, boolean ignoreWarnings) throws UcConfigurationException {
        // A missing path is returned as an error result rather than thrown, so
        // loadProjectContainerWithLocation prints its generic load failure for it.
        if (!Files.exists(projFile)) {
            return Result.err(new UcParsingException("Cannot load project file that doesn't exist: " + projFile));
        }

        Path projFileResolved = !projFile.isAbsolute() ? projFile.toAbsolutePath() : projFile; // just in case

        // If the passed in project file is a directory, then enumerate the files to find if there is an SLCP there
        if (Files.isDirectory(projFileResolved) && projFileResolved.getParent() == null) {
            return Result.err(new UcParsingException("Cannot get parent folder for slcp file " + projFileResolved));
        }

        Path realProjFile;

        // For a directory, exactly one .slcp directly inside it must exist; validateSlcpDir
        // returns it, or an error when there are none or several.
        if (Files.isDirectory(projFileResolved)) {
            Result<Path, UcParsingException> slcpResult = validateSlcpDir(projFileResolved, feedback);
            if (slcpResult.isLeft()) {
                realProjFile = slcpResult.left();
                feedback.out().println("Using slcp at " + realProjFile);
            } else {
                return Result.err(slcpResult.right());
            }
        } else {
            // A plain file is used as passed in, not in its absolute form.
            realProjFile = projFile;
        }

        // A non-null extension list marks the context session as SLT-enabled, and the same list is
        // later used to rebuild the project's framework.
        ImmutableList<Path> extensionPaths = sltFeatures.calculatedExtensionLocations();
        IUcContext context = loadContext(genDir, sdk, realProjFile, (extensionPaths != null), feedback);

        // The callee takes force before skipModify, the reverse of this method's own parameter
        // order.
        return loadProjectFromContext(context, extensionPaths, failOnWarnings, allowMissingComponents, force, skipModify, ignoreWarnings, feedback);
    }

    /**
     * Helper function for loading projects from an existing context.
     */
    public Result<ProjectContainer, ? extends UcException> loadProjectFromContext(IUcContext context, SltSdkFeatures sltFeatures, boolean failOnWarnings, boolean allowMissingComponents, boolean force, ICliOutput feedback) {
        // Uses the user's extension list but never skips modification and never ignores warnings.
        final ImmutableList<Path> extPaths = sltFeatures.calculatedExtensionLocations();
        return loadProjectFromContext(context, extPaths, failOnWarnings, allowMissingComponents, force, false, false, feedback);
    }

    /**
     * Load a project specifying all options.
     * @param extensionPaths Extensions as requested by user
     * @param failOnWarnings Treat warnings as errors
     * @param allowMissingComponents Do not refuse to load when the project has parse warnings. If failOnWarnings is supplied as well, warnings as a whole will be failures.
     * @param force allow operations even if there are unexpected complications
     * @param skipModify do not actually make project changes as have been requested by the user
     */
    public Result<ProjectContainer, UcException> loadProjectFromContext(IUcContext context, List<Path> extensionPaths, boolean failOnWarnings, boolean allowMissingComponents, boolean force, boolean skipModify, boolean ignoreWarnings, ICliOutput feedback) {
        // loadContext returns null when no context can be made, for example when the SDK has no
        // parent SDK outside JUnit.
        if (context == null) {
            return Result.err(new UcParsingException("Cannot obtain a context -- sdk is not available"));
        }

        // Turned off before the project is set up; parse warnings are reported by the checks below
        // instead.
        context.projectState().setWarnOnLoad(false);

        IUcProjectMutable proj;
        try {
            // setupData with the project setup id yields the mutable project; a thrown UcException
            // aborts with its message printed and is returned as the error.
            proj = context.setupData(IUcProject.SETUP_ID);
        } catch (UcException e) {
            feedback.err().println("Errors loading project: Aborting.");
            feedback.err().println(e.getMessage());
            return Result.err(e);
        }
        IMetaParseStatus parseStatus = proj.parseStatus();

        // Each parse error is logged with its cause when present; the returned exception only
        // points to the log.
        if (parseStatus.hasError()) {
            feedback.err().println("Errors loading project: Aborting.");

            parseStatus.errors().forEach(error -> {
                context.log().userError(" - " + error.message(), error.cause().orElse(null));
            });

            return Result.err(new UcParsingException("Engine errors: see log"));
        }

        // ignoreWarnings skips this whole block, including the failOnWarnings check.
        if (!ignoreWarnings && parseStatus.hasWarnings()) {
            // without force or allowMissingComponents, warnings of severity 1 or higher are treated as errors
            if (!force && !allowMissingComponents) {
                // Example: with warnings of severity 0 and 2, only the severity 2 one is
                // stringified here and the load is refused; a load with only severity 0 warnings
                // gives an empty string and continues to the warning log below.
                String errorStr = ParseIssueUtils.stringifyForCli(parseStatus.warnings().filter(p -> p.severity() >= 1));
                if (!errorStr.isEmpty()) {
                    context.log().userError("Errors loading project: Refusing to continue. " + "Specify '--force' if these issues should be ignored.\n" + errorStr, null);

                    return Result.err(new UcParsingException("Engine errors: see log"));
                }
            }

            // Every warning, of any severity, is logged as one message before failOnWarnings is
            // considered.
            StringBuilder sb = new StringBuilder("Warnings loading project: \n");
            sb.append(ParseIssueUtils.stringifyForCli(parseStatus.warnings()));

            context.log().userWarning(sb.toString(), null);

            if (failOnWarnings) {
                return Result.err(new UcParsingException("Instructed to fail project load on warnings. "));
            }
        }

        // add and remove user-provided components and overwrite where necessary

        try {
            // Instance components are kept when adding on a fresh load; a configuration failure is
            // wrapped in a UcException result.
            runCliProjectModifications(proj, extensionPaths, /* ignoreInstances */ false, force, skipModify, feedback);
        } catch (UcConfigurationException e) {
            return Result.err(new UcException(e));
        }

        // The container keeps every parse warning, even when warnings were ignored, for callers to
        // inspect.
        return Result.ok(new ProjectContainer(proj, parseStatus.warnings().collect(ImmutableList.toImmutableList())));
    }

    /**
     * Apply our CLI changes to a project that we already have loaded.
     * Allows CliProject to be used for calls other than a brand new LoadProject
     */
    public boolean runCliProjectModifications(IUcProjectMutable project, SltSdkFeatures sltFeatures, boolean ignoreInstances, boolean force, boolean skipModify, ICliOutput feedback) throws UcConfigurationException {
        // Delegates with the extension list from sltFeatures; a null list leaves the project's
        // framework as it is.
        return runCliProjectModifications(project, sltFeatures.calculatedExtensionLocations(), ignoreInstances, force, skipModify, feedback);
    }

    /**
     * See Above.
     * @throws UcConfigurationException
     */
    public boolean runCliProjectModifications(IUcProjectMutable project, List<Path> extensionPaths, boolean ignoreInstances, boolean force, boolean skipModify, ICliOutput feedback) throws UcConfigurationException {
        // Component names are resolved against this framework, which becomes the extended one when
        // extensions were requested.
        IUcFramework framework = project.ucFramework();

        if (extensionPaths != null) {
            framework = updateProjectFramework(project, extensionPaths, feedback);
        }

        // The framework update above still happens when skipModify is set; only component and
        // configuration changes are skipped.
        if (skipModify) {
            return true;
        }

        // Components to add
        Collection<IUcProjectComponent> addedComps = CliProjectUtils.computeComponentList(withinWithout.withinComponents(), ignoreInstances, force, framework, feedback);
        // Components to remove
        Set<IUcProjectComponent> thoseWithout = CliProjectUtils.computeComponentList(withinWithout.withoutComponents(), true, force, framework, feedback);

        // Example: with within A,B and without B,C, B is dropped from the added set and any
        // existing project selection of B stays; C is removed from the project's selections; A is
        // added.
        for (IUcProjectComponent without : thoseWithout) {
            // first try removing the target, since it could be explicitly written on the CLI and not in the project
            boolean alsoPartOfWith = addedComps.remove(without);

            // if the removed component is not also part of the added set
            if (!alsoPartOfWith) {
                // then remove the matching selections from the project
                List<IConditional<IUcProjectComponent>> resolvedComps = Stream.concat(project.selectedProjectComponents(), Stream.of(without).map(IConditional::unconditional))
                        .filter(c -> Objects.equals(c.data(), without))
                        .toList();
                // The removal list covers every project selection of the component, under any
                // condition, together with an unconditional wrapper of it.
                project.removeProjectComponents(resolvedComps);
            }
        }

        // Now add all the unique ones
        project.addUnconditionalComponents(addedComps.stream());


        // Now apply CLI configuration if present
        if (configurationOverrides != null) {
            // Edited in place: the list returned here is changed by the iterator removal and the
            // insertion below.
            List<IConditional<ConfigOverride>> projectOverrides = project.configurationOverrides();
            // Keys are unique after parsing, so each project override matches at most one
            // command-line pair and iter.remove runs at most once per element.
            List<Pair<String, String>> cmdOverrides = computeOverrides(configurationOverrides, feedback);

            // Drop project overrides that the command line replaces
            Iterator<IConditional<ConfigOverride>> iter = projectOverrides.iterator();
            // Example: project overrides A:1 and B:2 with --configuration A:5,C:3 end as A:5, C:3,
            // B:2; the project's A entry is removed whatever its condition.
            while (iter.hasNext()) {
                ConfigOverride projOverride = iter.next().data();
                for (Pair<String, String> cmdOverride : cmdOverrides) {
                    if (cmdOverride.first().equals(projOverride.name())) {
                        iter.remove();
                    }
                }
            }

            // Each command-line pair becomes an unconditional override created for any file, in
            // the order it was parsed.
            List<IConditional<ConfigOverride>> replacementOverrides = cmdOverrides.stream()
                    .map(cmd -> IConditional.unconditional(ConfigOverride.createForAnyFile(cmd.first(), cmd.second())))
                    .collect(Collectors.toList());

            // command line overrides go to the top of the list
            projectOverrides.addAll(0, replacementOverrides);
            // Every exit reports true; failures surface as UcConfigurationException rather than a
            // false result.
            return true;
        }
        return true;
    }

    /**
     * Rebuilds the project's framework from the requested extension files or folders and records
     * each extension id on the project. A path that is not an extension or fails to load throws
     * UcConfigurationException and the remaining paths are not processed.
     */
    private IUcFramework updateProjectFramework(IUcProjectMutable project, List<Path> extensionPaths, ICliOutput feedback) throws UcConfigurationException {
        // deal with extension path paramaters
        IUcFramework originalFramework = project.ucFramework();
        List<IUcAdditionalFramework> newFrameworks = new ArrayList<>();

        // Single-thread pool handed to loadSlce for parsing; the finally block shuts it down
        // whether loading succeeds or throws.
        ExecutorService parsePool = Executors.newSingleThreadExecutor();
        // reset the requested extensions; they are rebuilt below
        project.clearRequestedSdkExtensions();

        // Process all the extension path entries
        try {
            for (Path possibleRaw : extensionPaths) {

                // normalising resolves potential garbage like "." which could be passed in command line options (by mistake)
                Path possibleNormalised = possibleRaw.normalize();

                // Null means the path is neither an .slce file nor a folder holding one.
                Path extLocation = CliSdk.checkForExtension(possibleNormalised, feedback);
                if (extLocation == null) {
                    String error = "Passed extension " + possibleNormalised + " does not map to an .slce file or folder containing an .slce file. Abandoning command.";
                    feedback.err().println(error);
                    throw new UcConfigurationException(error);
                }

                try {
                    // An empty Optional is treated as a load failure, and I/O errors are rewrapped
                    // as configuration errors.
                    Optional<CliSdk.RequestedSdkExtension> additionalFrameworkToUse = CliSdk.loadSlce(extLocation, originalFramework, parsePool, feedback);

                    if (additionalFrameworkToUse.isEmpty()) {
                        throw new UcConfigurationException("Abandoning command: could not load a requested extension: " + extLocation);
                    }
                    CliSdk.RequestedSdkExtension newFrameworkExt = additionalFrameworkToUse.get();

                    // The framework joins the new extension layer list and its id is recorded on
                    // the project, in the same order as the paths.
                    newFrameworks.add(newFrameworkExt.extFramework());
                    project.addRequestedSdkExtension(newFrameworkExt.id());
                } catch (IOException e) {
                    throw new UcConfigurationException("Could not modify project as requested due to: " + e.getMessage(), e);
                }
            }
        } finally {
            parsePool.shutdown();
        }

        // An existing project framework is replaced, so build on its parent
        if (originalFramework instanceof IUcProjectFramework projFramework) {
            originalFramework = projFramework.parentFramework();
        }

        // Extensions are layered onto the base framework found above, so a project framework
        // already in place is replaced rather than wrapped again.
        IUcProjectFramework modifiedFramework = UcProjectFramework.createWithSdkExtensions(originalFramework, newFrameworks, false);

        // The project now uses the extended framework, which is also returned so callers resolve
        // components against it.
        project.setUcFramework(modifiedFramework);
        return modifiedFramework;
    }

    // Parses a string of key1:value1,key2:value2
    private static List<Pair<String, String>> computeOverrides(String cmdOver, ICliOutput feedback) {
        // Valid entries keep their input order, which becomes their order at the top of the
        // project's overrides.
        List<Pair<String, String>> computedList = new ArrayList<>();
        Set<String> handledConfigurations = new HashSet<>();

        for (String configKeyValue : CommonSplitters.CSV.split(cmdOver)) {
            // Only the first ':' splits, so k:x:y gives key k and value x:y.
            final int keyValSplit = configKeyValue.indexOf(':');
            if (keyValSplit == -1) {
                feedback.out().println("ignoring " + configKeyValue + " as it does not contain a ':' to separate key from value.");
                continue;
            }
            // A ':' in last position, as in name:, leaves no value and the entry is skipped with a
            // message.
            if (keyValSplit >= (configKeyValue.length() - 1)) {
                feedback.out().println("No value was provided after ':' in " + configKeyValue);
                continue;
            }

            String key = configKeyValue.substring(0, keyValSplit);
            final String value = configKeyValue.substring(keyValSplit + 1, configKeyValue.length());

            // Example: a:1,b,c:,a:2 yields only a:1; b has no ':', c: has no value, and the second
            // a is reported and ignored, so the first occurrence of a key wins.
            if (handledConfigurations.contains(key)) {
                feedback.out().println("You cannot override the same key twice in a single command: found multiple instances of " + key + " [attempt to set to " + value + " ignored]");
                continue;
            }

            handledConfigurations.add(key);
            computedList.add(Pair.of(key, value));
        }
        return computedList;
    }

    /**
     * Picks how adapter packs are loaded into the context session: packs loaded through the tools'
     * apack manager wrapped in SltApackLoading, or the shared SDK-based strategy instance.
     */
    private IUcSetupSessionStrategy determineApackStrategy(ICliOutput feedback) {
        // Custom adapter packs from the command line take over; otherwise the SDK's own packs are used
        if (extTools.customsDefined()) {
            ISessionApacks sessionApacks = extTools.apackManager().loadSessionApacks(extTools.customAdapterPacks(feedback), feedback.unifiedLogger());
            return new SltApackLoading(sessionApacks);
        }
        return OriginalSdkBasedApackLoading.instance();
    }

    /**
     * Finds or creates the context for the project and registers it with feedback; returns null
     * after printing why when none can be made.
     */
    private IUcContext loadContext(Path genDir, IUcSdkContent sdk, Path realProjFile, boolean sltEnabled, ICliOutput feedback) {

        // Without a destination the project file's folder serves as the generation directory.
        Path localGenDir = genDir != null ? genDir : realProjFile.getParent();

        IUcContext context;
        // An SDK without a parent SDK can only get a legacy context, and only under JUnit;
        // elsewhere the command ends with a null context.
        if (sdk.parentSdk() == null) {
            if (RuntimeUtils.isJUnitRunning()) {
                context = createLegacyContext(sdk, localGenDir, realProjFile, feedback);
            } else {
                feedback.err().println("This command operation is trying to execute against an slc framework without a valid sdk wrapping it. " + "A valid .properties companion file is required.");
                return null;
            }
        } else {
            // The session configuration is part of what distinguishes contexts for the same SDK
            IUcSetupSessionStrategy apackStrategy = determineApackStrategy(feedback);
            // The SLT flag and the apack strategy together form the session configuration passed
            // into the request.
            UcContextSessionConfiguration sessionLoadConfiguration = new UcContextSessionConfiguration(sltEnabled, apackStrategy);

            Result<IUcContext, IContextCreationIssue> result = new UcContextRequest().setGenerationDirectory(localGenDir)
                    .setDataDirectoryOrFile(realProjFile)
                    .setSdk(sdk.parentSdk().getId())
                    .setContextSessionConfiguration(sessionLoadConfiguration)
                    .setLogger(feedback.unifiedLogger())
                    .replaceIfExisting(true)
                    .findOrCreate();

            // A failed request falls back to a legacy context only under JUnit; otherwise the
            // issue is printed and unwrap yields its null default.
            if (!result.isOK() && RuntimeUtils.isJUnitRunning()) {
                context = createLegacyContext(sdk, localGenDir, realProjFile, feedback);
            } else {
                context = result.unwrap(null, issue -> feedback.err().println("Could not create context due to " + issue.message()));
            }
        }
        // Only a real context is registered with the output; a null result is passed back
        // unregistered.
        if (context != null) {
            feedback.registerContext(context);
        }
        return context;
    }

    /**
     * Test-only path: builds a context directly with the primary registry from SlcwRegistryManager
     * and the default session configuration, then stores it in the context manager under the
     * generation directory.
     */
    private IUcContext createLegacyContext(IUcSdkContent sdk, Path localGenDir, Path realProjFile, ICliOutput feedback) {
        assert (RuntimeUtils.isJUnitRunning()) : ("Legacy Contexts are only supported in Junit. Avoid this function outside of them");
        feedback.out()
                .println(("Creating a legacy context -- note that legacy context creation does not respect session configuration so " + "SLT-aware pieces may have issues (such as warning about missing components in extensions " + "included on the command line). Make your test have a valid .properties for its sdk to avoid this!"));
        UcContext context = UcContext.existingContext(sdk, false, localGenDir, realProjFile, false, SlcwRegistryManager.primaryRegistry(), IUcContextSessionConfiguration.reasonableDefault(), feedback.unifiedLogger());
        ((UcContextManager) IUcContextManager.instance()).putNewContext(localGenDir.toFile(), context, true);
        return context;
    }

    /*
     * Validates the slcp dir.
     */
    private static Result<Path, UcParsingException> validateSlcpDir(Path projFileResolved, ICliOutput feedback) {
        List<Path> projFiles;
        // Depth 1 covers the directory itself and its direct children only; the extension is
        // compared on the lower-cased path, so .SLCP also matches.
        try (Stream<Path> stream = Files.walk(projFileResolved, 1)) {
            projFiles = stream.filter(p -> IUcBackingStore.SLCP.type().equals(FileUtils.getExtension(p.toString().toLowerCase(Locale.ROOT)))).collect(Collectors.toList());
        } catch (IOException e) {
            return Result.err(new UcParsingException("Failed to load slcp directory " + projFileResolved));
        }

        // Exactly one match is required; several or none both become errors, with a message
        // telling the user what was found.
        if (projFiles.size() > 1) {
            feedback.err().println("Found multiple slcp files at the slcp directory " + projFileResolved);
            feedback.err().println("Please specify the exact slcp to generate for.");
            return Result.err(new UcParsingException("Failed to determine slcp file."));
        }
        if (projFiles.isEmpty()) {
            feedback.err().println("Found no slcp files at the slcp directory " + projFileResolved);
            return Result.err(new UcParsingException("Failed to determine slcp file."));
        }
        return Result.ok(projFiles.get(0));
    }
}
