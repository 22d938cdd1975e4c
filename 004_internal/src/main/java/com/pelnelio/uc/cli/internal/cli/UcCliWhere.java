/*
 * Implements the where command, which looks up one component by name in the sdk framework and
 * prints the location reported by its metadata source.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.util.List;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

public class UcCliWhere extends UcCliSdkOperation {
	@Override
	public String name() {
		return "where";
	}

	@Override
	public String description() {
		return "print the file location of the input component";
	}

	@Override
	public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception {
		// Check input
		final List<String> whereArgs = programInput.getArgList();
		// Exactly one positional argument is accepted. Zero or several print a usage message to
		// standard error, not to feedback, and return -1.
		if (whereArgs.size() != 1) {
			System.err.println("Where requires only one argument: the component name");
			return -1;
		}
		
		// Find and report
		final String componentName = whereArgs.get(0);
		final Optional<IUcComponent> found = sdk.framework().findComponent(componentName);
		// An unknown name is reported on normal output and still returns EXIT_OK, so only a wrong
		// argument count gives a failure code.
		if (found.isPresent())
			feedback.out.println(found.get().metaSource().reportedLocation());
		else
			feedback.out.println("Component " + componentName + " does not exist in this sdk");
		
		return IApplication.EXIT_OK;
	}

	@Override
	public String helpSuffix() {
		return "[component name]";
	}

	@Override
	public void addGenerationOptions(Options cOptions) {
		// We don't support any options
	}
}
