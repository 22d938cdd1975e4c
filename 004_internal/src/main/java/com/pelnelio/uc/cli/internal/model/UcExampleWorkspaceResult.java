/*
 * Wraps one parsed .slcw workspace as an example result. Parse failures leave the workspace null
 * and are kept as errors, which makes the result invalid. Most attributes come from a primary
 * project: the first workspace project that the parent's exampleMap holds. Getters on an invalid
 * result return placeholders. Both the project path list and the primary project are computed
 * lazily and kept in fields without synchronization.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.project.api.templates.solution.SolutionTemplateProperties;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspace;
import com.pelnelio.ss.framework.uc.core.api.model.slcw.IUcWorkspaceIncludedProject;
import com.pelnelio.ss.framework.uc.core.internal.model.slcw.UcWorkspacesUtil;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Example result for SLCW workspaces
 * 
 */
public class UcExampleWorkspaceResult implements IUcExampleResult {
	/**
	 * Used as the package of invalid workspaces, so load groups them all under this key.
	 */
	public static final String ERROR_STR = "Workspace loading failures";
	private static final String INVALID_COMPAT = "-ALL";
	private final UcExampleResults parent;
	private final File slcwFile;
	private final IUcWorkspace workspace;
	private final List<ParseIssue> errors;
	private List<Path> listedProjects;
	private IUcExampleResult primaryProject;

	public static UcExampleWorkspaceResult create(UcExampleResults parent, File slcwFile) {
		Result<IUcWorkspace, List<ParseIssue>> result;
		try {
			result = UcWorkspacesUtil.unconnectedWorkspace(parent.framework(), slcwFile.toPath());
		} catch (IOException | UcParsingException e) {
			// I/O and parsing exceptions become a single ParseIssue, so create returns an invalid
			// result instead of throwing.
			result = Result.err(List.of(new ParseIssue(slcwFile.toPath(), e.getMessage(), e, null, 0)));
		}
		return new UcExampleWorkspaceResult(parent, slcwFile, result);
	}

	private UcExampleWorkspaceResult(UcExampleResults parent, File slcwFile, Result<IUcWorkspace, List<ParseIssue>> result) {
		this.parent = parent;
		this.slcwFile = slcwFile;
		// Exactly one of workspace and errors carries data: a parsed workspace has no errors, and
		// a failed parse has a null workspace.
		this.workspace = result.isOK() ? result.okValue() : null;
		this.errors = result.isOK() ? Collections.emptyList() : result.error();
	}

	@Override
	public boolean isValid() {
		// Validity also requires a valid primary project, so a workspace whose projects are absent
		// from exampleMap counts as invalid.
		if (workspace != null && this.project().isValid()) {
			return true;
		}
		return false;
	}

	@Override
	public String title() {
		return "Workspace";
	}

	@Override
	public String name() {
		return isValid() ? workspace.name() : "";
	}

	@Override
	public File file() {
		return slcwFile;
	}

	@Override
	public String packaged() {
		return isValid() ? project().packaged() : ERROR_STR;
	}

	@Override
	public ComponentQuality quality() {
		if (!isValid()) {
			return ComponentQuality.UNKNOWN;
		}
		// The workspace's own quality, and likewise its description, takes precedence over the
		// primary project's.
		if (workspace.quality() != null) {
			return workspace.quality();
		}
		return this.project().quality();
	}

	@Override
	public String description() {
		if (!isValid()) {
			return "";
		}
		if (workspace.description() != null) {
			return workspace.description();
		}
		return this.project().description();
	}

	@Override
	public String category() {
		return isValid() ? this.project().category() : "";
	}

	@Override
	public List<SourceFile> readmeFiles() {
		return isValid() ? this.project().readmeFiles() : List.of();
	}

	@Override
	public String projectFilters() {
		return isValid() ? this.project().projectFilters() : "";
	}

	@Override
	public String partCompat() {
		return isValid() ? this.project().partCompat() : INVALID_COMPAT;
	}

	@Override
	public String boardCompat() {
		return isValid() ? this.project().boardCompat() : INVALID_COMPAT;
	}

	@Override
	public String ideCompatibility() {
		return isValid() ? this.project().ideCompatibility() : INVALID_COMPAT;
	}

	@Override
	public String toolchainCompat() {
		return isValid() ? this.project().toolchainCompat() : INVALID_COMPAT;
	}

	@Override
	public List<ParseIssue> warnings() {
		return List.of();
	}

	@Override
	public List<ParseIssue> errors() {
		return errors;
	}

	@Override
	public MDescriptor createTemplate(Path templFile) {
		if (!isValid()) {
			return null;
		}
		// The parent fills the shared properties from this result's delegated getters; the
		// namespace is then overwritten to mark a solution template.
		MDescriptor mdesc = parent.createTemplate(templFile, this);
		mdesc.getProperties().put("namespace", "template.solution.uc");
		// Each listed project path becomes a dotted id relative to the SDK root, in workspace
		// order.
		List<String> projIds = projects().stream().map(parent::calculateProjectId).collect(Collectors.toList());
		mdesc.getProperties()
				.put("solutionProjects", SolutionTemplateProperties.SOLUTION_PROJECTS.type().stringize(projIds));
		mdesc.setLabel(workspace.label());
		mdesc.setName(workspace.name());
		return mdesc;
	}

	private IUcExampleResult project() {
		if (primaryProject != null) {
			return primaryProject;
		}
		List<Path> projects = this.projects();
		// A workspace without project files returns the placeholder without caching it.
		if (projects.isEmpty()) {
			return emptyResult;
		}
		// the first project found among the loaded examples supplies quality, category, etc.
		IUcExampleResult resolved = projects.stream().map(parent.exampleMap()::get).filter(Objects::nonNull).findFirst().orElse(emptyResult);
		// The lookup result is kept even when it is the placeholder, so calling this before the
		// parent fills exampleMap leaves the workspace invalid for good.
		this.primaryProject = resolved;
		return resolved;
	}

	private List<Path> projects() {
		if (listedProjects != null) {
			return listedProjects;
		}
		if (workspace == null) {
			return List.of();
		}
		List<Path> projectPaths = workspace.projects()
				.stream()
				.map(IUcWorkspaceIncludedProject::projectFile)
				.filter(Objects::nonNull)
				.map(Path::normalize)
				.collect(Collectors.toList());
		this.listedProjects = projectPaths;
		return projectPaths;
	}

	private static final IUcExampleResult emptyResult = new EmptyExampleResult();

	/**
	 * Always invalid and returns blanks; its compatibility strings are empty, unlike the "-ALL" an
	 * invalid workspace reports.
	 */
	private static class EmptyExampleResult implements IUcExampleResult {

		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public String title() {
			return "";
		}

		@Override
		public String name() {
			return "";
		}

		@Override
		public File file() {
			return new File("");
		}

		@Override
		public MDescriptor createTemplate(Path templFile) {
			return null;
		}

		@Override
		public List<ParseIssue> warnings() {
			return List.of();
		}

		@Override
		public List<ParseIssue> errors() {
			return List.of();
		}

		@Override
		public String packaged() {
			return "";
		}

		@Override
		public ComponentQuality quality() {
			return ComponentQuality.UNKNOWN;
		}

		@Override
		public String description() {
			return "";
		}

		@Override
		public String category() {
			return "";
		}

		@Override
		public List<SourceFile> readmeFiles() {
			return List.of();
		}

		@Override
		public String projectFilters() {
			return "";
		}

		@Override
		public String partCompat() {
			return "";
		}

		@Override
		public String boardCompat() {
			return "";
		}

		@Override
		public String ideCompatibility() {
			return "";
		}

		@Override
		public String toolchainCompat() {
			return "";
		}
	}
}
