/*
 * Implements the show_available command on top of the SDK operation base. Once the base has parsed
 * options and loaded the SDK, run hands the positional arguments and the loaded framework to
 * CliOperations.showAvailable and returns its result.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliOperations;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class UcCliShowAvailable extends UcCliSdkOperation {

	@Override
	public String name() {
		return "show_available";
	}

	@Override
	public String description() {
		return "Shows available options for generation commands or filter commands on slcc files";
	}

	@Override
	public String helpSuffix() {
		return " [toolchains] [project_types] [slcc_key]";
	}

	@Override
	public int run(final CommandLine programInput, final IUcSdkContent sdk, final CliOutput feedback) throws ParseException, Exception {
		// getArgs returns only the leftover positional arguments, so words such as toolchains or
		// project_types reach showAvailable while parsed options do not.
		return CliOperations.showAvailable(programInput.getArgs(), sdk.framework(), feedback);
	}

	@Override
	public void addGenerationOptions(final Options cOptions) {

	}

}
