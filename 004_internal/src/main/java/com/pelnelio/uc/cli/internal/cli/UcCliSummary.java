/*
 * Implements the summarise command for a loaded project. run computes automatic selections, reads
 * the api and why flags, passes them with the project to CliSummary.summarise, and then returns
 * EXIT_OK. The help suffix and the option set both extend the parent's, so the flags added here
 * sit alongside the inherited ones.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.common.CliSummary;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

public class UcCliSummary extends UcCliProjectOperation {

	private static final String OPT_SHOW_APIS="a";
	private static final String OPT_SHOW_DEPS="w";

	@Override
	public String name() {
		return "summarise";
	}

	@Override
	public String description() {
		return "Prints a summary of components in a project, both user selected and implicity brought in";
	}

	@Override
	public int run(final CommandLine programInput, final IUcProject project, final CliOutput feedback) throws ParseException, Exception {
		feedback.out.println("Calculating Dependencies and Preparing Summary...");
		// Auto-selection runs before summarising so that implicitly brought-in components are part
		// of the project the summary reads.
		project.autoSelect();

		boolean showApis = programInput.hasOption(OPT_SHOW_APIS);
		boolean showDeps = programInput.hasOption(OPT_SHOW_DEPS);

		CliSummary.summarise(project, showApis, showDeps, feedback);

		return IApplication.EXIT_OK;

	}

	@Override
	public String helpSuffix() {
		return super.helpSuffix() + " [(w)hy] [(a)pi]";
	}

	@Override
	public void addGenerationOptions(final Options cOptions) {
		// Both added flags take no value, so their presence alone turns them on in run.
		super.addGenerationOptions(cOptions);
		cOptions.addOption(OPT_SHOW_APIS, "api", false, "Enables summarising total provided apis as well.");
		cOptions.addOption(OPT_SHOW_DEPS, "why", false, "Implicitly calculated dependencies will also present why they were included.");
	}

}
