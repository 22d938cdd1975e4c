/*
 * Prepares a project and generates it. The steps run in order: validate, auto-select unambiguous
 * fixes for non-hardware API issues, optionally enable a toolchain component, set the generation
 * directory and project types on the project state, then run the generator. Any step can stop the
 * run by printing a reason and returning false. True is returned only when UcGenerator finishes
 * without a UcException. Auto-selections and the toolchain are applied to the project directly and
 * are not undone when a later step fails.
 */
package com.pelnelio.uc.cli.interactive.common;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.project.api.core.type.IProjectType;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.api.project.UcGenerator;
import com.pelnelio.ss.framework.uc.api.project.UcHardwareComponentMapper;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.comp.SelectionMeta;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.resolve.Solution;
import com.pelnelio.ss.framework.uc.core.resolve.UcDecisionTree;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class CliGenerator
{
	private CliGenerator()
	{
		throw new RuntimeException("CliGenerator is a static utility class do not instantiate");
	}
	public static boolean generate(IUcProject project, Path workingDirectory,
		String destination, String toolchain,
		Collection<String> outputType, CliOutput feedback)
	{
		List<ValidationIssue> issues = UcApiValidator.validate(project.ucFramework(), project).
			collect(Collectors.toList());
		if (!issues.isEmpty())
		{
			// The predicate keeps only targets that are not hardware APIs. Only the unambiguous
			// solution is applied: each choice is printed and selected with AUTO_SELECTED.
			UcDecisionTree quickFix = UcDecisionTree.fromIssues(issues, project,
				t -> !UcHardwareComponentMapper.isHardwareApi(t));
			Solution autoSelect = Solution.unambigiousSolution(quickFix);
			feedback.out.println("Generation requires bringing in the following dependencies: ");
			autoSelect.solutions().forEach(sol ->
			{
				feedback.out.println(CliUtility.selectionEntry(sol));
				project.select(sol.select(), sol.component().id(), SelectionMeta.AUTO_SELECTED);
			});
			// A fresh validation decides the outcome. Any remaining issue stops generation,
			// including ones the auto-selection left out, but the selections already made stay on
			// the project.
			List<ValidationIssue> postValidationIssues = UcApiValidator.validate(project.ucFramework(), project).
				collect(Collectors.toList());
			if (!postValidationIssues.isEmpty())
			{
				feedback.out.println("Project is invalid even after autoselecting dependencies. Will not generate. The following issues exist: ");
				postValidationIssues.forEach(feedback.out::println);
				return false;
			}
		}
		if (toolchain != null)
		{
			// The given id is tried as is first, then mapped through mapToToolchainComponent. As
			// the message below says, this lets the 'toolchain_' prefix be left off.
			ComponentId toolchainId = ComponentId.get(toolchain);
			Optional<IUcComponent> comp = project.ucFramework().findComponent(toolchainId);
			if (!comp.isPresent())
			{
				String modToolchainId = UcHardwareComponentMapper.mapToToolchainComponent(toolchainId.id());
				comp = project.ucFramework().findComponent(ComponentId.get(modToolchainId));
			}
			if (!comp.isPresent())
			{
				feedback.err.println("Toolchain " + toolchain + " not available");
				feedback.err.println("Available Toolchains " +
					UcHardwareComponentMapper.allAvailableToolchainComponents(project.ucFramework()).
						stream().map(ComponentId::id).collect(Collectors.joining(", ")));
				feedback.err.println("Remember you may (but are not required to) omit the 'toolchain_'" +
									 " prefix when supplying the argument");
				return false;
			}
			else
			{
				// The found toolchain component is switched on in the project before the
				// generation directory and types are set.
				project.setComponent(true, comp.get().id());
				feedback.out.println("Found valid toolchain component " + comp.get().id() + " for " + toolchain);
			}
		}
		// A relative destination resolves under the working directory; an absolute one is used
		// unchanged.
		Path exportDestination = workingDirectory.resolve(destination);
		feedback.out.println("Generation location: " + exportDestination.toAbsolutePath().toString());
		// The setup data is fetched by id and cast. A null result means the project-state setup
		// was not loaded, and generation stops.
		IUcProjectState projState = (IUcProjectState)project.setups().setupData(IUcProjectState.SETUP_ID);
		if (projState == null)
		{
			feedback.out.println("Cannot generate -- this must be run from an Eclipse application entry point to load the required setups.");
			return false;
		}
		// The directory is set before type selection, so it stays set even if type selection
		// fails.
		projState.setGenerationDirectory(exportDestination);
		if (!handleProjectTypeSelection(projState, outputType, feedback))
		{
			return false;
		}
		//ACTUAL GENERATING
		try
		{
			UcGenerator.getInstance().generate(project);
			return true;
		}
		catch (UcException e)
		{
			feedback.err.println("Generation issue: " + e.getMessage());
			Log.error(e.getMessage(), e);
		}
		return false;
	}
	/**
	 * An empty request list leaves the state's selected types untouched and returns true. Each
	 * requested name is matched first as a keyword across the compatible types, taking every
	 * match, and otherwise as an exact type id. Types are stored only if every name maps. For
	 * example, keyword "k" on types A and B selects both and prints a notice, while a name with no
	 * keyword match but an id of "A" selects just A.
	 */
	private static final boolean handleProjectTypeSelection(IUcProjectState projState,
		Collection<String> projectTypes, CliOutput feedback)
	{
		if (!projectTypes.isEmpty())
		{
			List<IProjectType> customProjectTypes = new ArrayList<>();
			List<IProjectType> compatibleTypes = new ArrayList<>(projState.compatibleProjectTypes());
			//how many different project types have the same keyword?
			Multimap<String, IProjectType> multimap = HashMultimap.create();
			for (IProjectType type : compatibleTypes)
			{
				for (String keyword : type.matchingKeywords())
				{
					multimap.put(keyword, type);
				}
			}
			Map<String, IProjectType> idToTypes = compatibleTypes.stream().
				collect(Collectors.toMap(IProjectType::getId, x -> x));
			boolean allPassed = true;
			for (String projectType : projectTypes)
			{
				// Multimap.get returns an empty collection for an unknown keyword, never null, so
				// the id fallback below is reached.
				Collection<IProjectType> actualTypes = multimap.get(projectType);
				if (actualTypes.size() > 1)
				{
					feedback.out.println("Type " + projectType + " can refer to multiple project types " +
						actualTypes.stream().map(IProjectType::getId).collect(Collectors.joining(", ")) +
						" for this generation, it was assumed you wanted both." +
						" Use the full id to select only one.");
				}
				if (actualTypes.isEmpty())
				{
					IProjectType singleType = idToTypes.get(projectType);
					if (singleType != null)
					{
						actualTypes = Collections.singletonList(singleType);
					}
				}
				if (!actualTypes.isEmpty())
				{
					feedback.out.println("Found valid project type for " + projectType);
					for (IProjectType type : actualTypes)
					{
						customProjectTypes.add(type);
					}
				}
				else
				{
					feedback.err.println("No valid project types for " + projectType);
					allPassed = false;
				}
			}
			// All-or-nothing: one unmapped name prevents any of the found types from being stored.
			if (allPassed)
			{
				projState.setSelectedProjectTypes(customProjectTypes);
			}
			else
			{
				feedback.err.println("At least one requested project type could not be mapped to a valid type.");
				feedback.err.println(CliUtility.formatAvailableProjectTypes(compatibleTypes));
				feedback.err.println("You may also specify 'nothing' for a pure file-only generation.");
				return false;
			}
		}
		return true;
	}
}
