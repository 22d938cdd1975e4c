/*
 * Implements the validate_project command. run always solves the project's components and reports
 * the result through CliUtility. When the config flag is given, it also reports Python
 * configuration issues. The config folder comes from a separate option and is only read when the
 * config flag is present. Nothing is generated, and the method returns EXIT_OK once reporting is
 * done.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Strings;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.internal.api.resolve.better.UcAutoSolveState;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliUtility;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.eclipse.equinox.app.IApplication;

public class UcCliValidateProject extends UcCliProjectOperation {

	private static final String OPT_DEBUG_TREE = "t";
	private static final String OPT_VALIDATE_CONFIG = "cfg";
	private static final String OPT_VALIDATE_CONFIG_LOC = "cfg_loc";

	@Override
	public int run(final CommandLine programInput, final IUcProject project, final CliOutput feedback) throws Exception {
		
		// The tree flag only switches debugging on; without it, the static debug state is left as
		// it is.
		if (programInput.hasOption(OPT_DEBUG_TREE)) UcAutoSolveState.toggleDebug(true);
		
		// always validate components.
		CliUtility.solveAndReport(project, feedback);
		
		// optionally validate config
		if (programInput.hasOption(OPT_VALIDATE_CONFIG)) {
			// cfg_loc is read only inside this branch, so giving it without cfg has no effect.
			String configFolder = programInput.getOptionValue(OPT_VALIDATE_CONFIG_LOC);
			Path resolvedConfigFolder = null;
			// A missing or empty value leaves the folder null. For example, -cfg alone passes
			// null, and per the option's help, validation then runs against default values with
			// project overrides.
			if (!Strings.isNullOrEmpty(configFolder)) {
				resolvedConfigFolder = feedback.resolve(configFolder);
			}
			
			CliUtility.reportPythonIssues(project, feedback, resolvedConfigFolder);
		}
		
		return IApplication.EXIT_OK;
	}

	@Override
	public String name() {
		return "validate_project";
	}

	@Override
	public String description() {
		return "validates (without generation) a project. This will include both issues that can be patched up automatically as well as show a tree of issues that must be handled manually";
	}

	@Override
	public String helpSuffix() {
		return super.helpSuffix();
	}

	@Override
	public void addGenerationOptions(final Options cOptions) {
		super.addGenerationOptions(cOptions);
		// This flag takes no value; the folder its help mentions is given through cfg_loc.
		cOptions.addOption(OPT_VALIDATE_CONFIG, "config", false,"Validates configuration as well. Takes a path to project's config folder (if any) in order to run validation against current up-to-date values. If there is no config folder, specified by -"+OPT_VALIDATE_CONFIG_LOC+" it will only run validation against the default configuration values (taking any project overrides as well into account)");
		cOptions.addOption(OPT_VALIDATE_CONFIG_LOC, "config_location", true,"Provides an optional configuration folder of already generated config files to use for python configuration validation. If this is specified, the config values appearing in any file in this folder take precedence over default computed values.");
		cOptions.addOption(OPT_DEBUG_TREE, "tree", false,"Shows the entire decision tree");
	}
}
