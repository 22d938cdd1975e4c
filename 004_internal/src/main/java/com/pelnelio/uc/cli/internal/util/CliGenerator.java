package com.pelnelio.uc.cli.internal.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.uc.api.generation.UcGeneration;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProjectMutable;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceMutable;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.core.api.project.state.UcHardware;
import com.pelnelio.ss.framework.uc.core.api.setup.SetupId;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Prepares a {@link UcGeneration} from the generate options (tools, project types, toolchain), then validates,
 * auto-selects and generates through it.
 */
public final class CliGenerator {

    private static final String TOOLCHAIN_PREFIX = "toolchain_";

    private CliGenerator() {
        throw new RuntimeException("CliGenerator is a static utility class do not instantiate");
    }

    /**
     * Maps the file extensions given to --config-tools to the configuration tools (setups) that generate them. An
     * empty result means every active tool generates; extensions no tool owns are reported and left out.
     */
    public static Set<SetupId> convertToSetups(List<String> tools, ICliOutput feedback) {
        Set<SetupId> setups = new LinkedHashSet<>();
        for (String tool : tools) {
            Optional<SetupId> setup = UcSetupModel.instance().findSetupForExtension(tool);
            if (setup.isPresent()) {
                setups.add(setup.get());
            } else {
                feedback.err().println("No configuration tool generates files with the extension " + tool + ", so it is ignored.");
            }
        }
        return setups;
    }

    /**
     * An empty list keeps the default project types and returns true. Each name is matched against the keywords of
     * the project types compatible with the project, then against their ids; an ambiguous keyword selects every type
     * that has it. All or nothing: the types are stored on the generation only when every name matched.
     */
    public static boolean handleProjectTypeSelection(UcGeneration gen, IUcProjectState state, List<String> outputTypes, ICliOutput feedback) {
        if (outputTypes.isEmpty()) {
            return true;
        }
        List<IProjectType> customProjectTypes = new ArrayList<>();
        Collection<IProjectType> compatibleTypes = state.compatibleProjectTypes();
        // how many different project types have the same keyword?
        Multimap<String, IProjectType> keywordToTypes = HashMultimap.create();
        for (IProjectType type : compatibleTypes) {
            for (String keyword : type.matchingKeywords()) {
                keywordToTypes.put(keyword, type);
            }
        }
        Map<String, IProjectType> idToTypes = compatibleTypes.stream().collect(Collectors.toMap(IProjectType::getId, x -> x));
        boolean allPassed = true;
        for (String projectType : outputTypes) {
            Collection<IProjectType> actualTypes = keywordToTypes.get(projectType);
            if (actualTypes.size() > 1) {
                feedback.out().println("Type " + projectType + " can refer to multiple project types "
                        + actualTypes.stream().map(IProjectType::getId).collect(Collectors.joining(", "))
                        + " for this generation, it was assumed you wanted both. Use the full id to select only one.");
            }
            // A keyword match takes precedence over an id match.
            if (actualTypes.isEmpty() && idToTypes.containsKey(projectType)) {
                actualTypes = Collections.singletonList(idToTypes.get(projectType));
            }
            if (!actualTypes.isEmpty()) {
                feedback.out().println("Found valid project type for " + projectType);
                customProjectTypes.addAll(actualTypes);
            } else {
                feedback.err().println("No valid project types for " + projectType);
                allPassed = false;
            }
        }
        if (!allPassed) {
            feedback.err().println("At least one requested project type could not be mapped to a valid type.");
            feedback.err().println(CliProjectUtility.formatAvailableProjectTypes(new ArrayList<>(compatibleTypes)));
            feedback.err().println("You may also specify 'nothing' for a pure file-only generation.");
            return false;
        }
        gen.setProjectTypes(customProjectTypes);
        return true;
    }

    /**
     * No toolchain (null) is fine. Otherwise the component is looked up as given, then with the 'toolchain_' prefix,
     * and stored on the generation.
     */
    public static boolean handleToolchainComponent(String toolchain, IUcFramework framework, UcGeneration gen, ICliOutput feedback) {
        if (toolchain == null) {
            return true;
        }
        Optional<IUcComponent> comp = framework.findComponent(toolchain);
        if (comp.isEmpty()) {
            comp = framework.findComponent(TOOLCHAIN_PREFIX + toolchain);
        }
        if (comp.isEmpty()) {
            feedback.err().println("Toolchain " + toolchain + " not available");
            feedback.err().println("Available Toolchains " + String.join(", ", UcHardware.toolchain().findAllComponents(framework)));
            feedback.err().println("Remember you may (but are not required to) omit the '" + TOOLCHAIN_PREFIX + "' prefix when supplying the argument");
            return false;
        }
        gen.setToolchain(comp.get().id());
        feedback.out().println("Found valid toolchain component " + comp.get().id() + " for " + toolchain);
        return true;
    }

    /**
     * Auto-selects the project's dependencies and prints them, validates, and generates the project of the
     * generation's context. An invalid project is generated only when the generation allows errors.
     */
    public static boolean generate(IUcProjectMutable project, UcGeneration gen, ICliOutput feedback) {
        project.autoSelect();
        List<String> broughtIn = project.selectedComponents()
                .map(IConditional::data)
                .filter(id -> project.selectionMetaFor(id).isAutoSelected())
                .collect(Collectors.toList());
        if (!broughtIn.isEmpty()) {
            feedback.out().println("Generation requires bringing in the following dependencies: ");
            broughtIn.forEach(id -> feedback.out().println(" - " + id));
        }
        List<ApiValidationIssue> issues = UcApiValidator.validate(project.ucFramework(), project).collect(Collectors.toList());
        if (!issues.isEmpty()) {
            feedback.out().println("Project is invalid even after autoselecting dependencies. The following issues exist: ");
            CliUtility.printIssuesNicely(issues, feedback.out(), feedback.session());
            if (!gen.generateIfErrors()) {
                feedback.out().println("Will not generate. To generate anyway, use --force.");
                return false;
            }
        }
        return runGeneration(gen, feedback);
    }

    /**
     * Generates the workspace-level files of the generation's workspace.
     */
    public static boolean generate(IUcWorkspaceMutable workspace, UcGeneration gen, ICliOutput feedback) {
        return runGeneration(gen, feedback);
    }

    /**
     * Validates the project's current selection and prints its issues.
     *
     * @return true when there are none
     */
    public static boolean internalValidationApi(IUcProject project, ICliOutput feedback) {
        List<ApiValidationIssue> issues = UcApiValidator.validate(project.ucFramework(), project).collect(Collectors.toList());
        CliUtility.printIssuesNicely(issues, feedback.out(), feedback.session());
        return issues.isEmpty();
    }

    private static boolean runGeneration(UcGeneration gen, ICliOutput feedback) {
        try {
            gen.generate();
            return true;
        } catch (UcException e) {
            feedback.err().println("Generation issue: " + e.getMessage());
            feedback.unifiedLogger().internalError(e.getMessage(), e);
            return false;
        }
    }
}
