package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliOperations;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * Direct validation of a slcc file. That is, it can be steps removed from an actual valid UC project.
 * 
 * <p>
 * Given a path to a component file, validates it. Presents any warnings linked if possible
 * 
 */
public class UcCliValidate extends UcCliSdkOperation {

	@Override
	public String name() {
		return "validate";
	}

	@Override
	public String description() {
		return "validates an .slcc file";
	}

	@Override
	public int run(final CommandLine programInput, final IUcSdkContent sdk, final CliOutput feedback) throws ParseException, Exception {
		List<String> args = programInput.getArgList();
		
		// Exactly one positional argument is accepted. Zero or several return -1 without help
		// text.
		if (args.size()!=1) {
			feedback.err.println("validate requires a single argument: the .slcc file path.");
			return -1;
		}
		
		String path = args.get(0);
		
		// we need to resolve it relative to what the user would need, not what we need
		Path slccLocation = feedback.resolve(path);
		
		// the component might be outside of the sdk, but it has to be relative to the sdk

		Path sdkLocation = sdk.framework().directory().toPath();
		// The path is tried against the user's working directory first. If it is not a regular
		// file there, it is resolved against the SDK root, and that second result is used as is.
		if (!Files.isRegularFile(slccLocation)) {
			feedback.out.println("Could not resolve "+slccLocation+" in current directory. Attempting to resolve against sdk root");
			// its not a file, try again but with sdk
			slccLocation = FileUtils.resolve(sdkLocation, path);
		}
		
		feedback.out.println("Validating " + slccLocation.getFileName() + " using sdk " + sdkLocation);
		
		CliOperations.validateComponent(sdkLocation, slccLocation, feedback);
		// Validation findings are reported through feedback. This returns EXIT_OK once
		// validateComponent returns normally.
		return IApplication.EXIT_OK;
	}
	
	@Override
	public ShowSdkWarnings showSdkWarnings() {
		return ShowSdkWarnings.NEVER_SHOW_ANYTHING;
	}

	@Override
	public String helpSuffix() {
		return "<path_to_slcc_file>";
	}

	@Override
	public void addGenerationOptions(final Options cOptions) {
		
	}

}
