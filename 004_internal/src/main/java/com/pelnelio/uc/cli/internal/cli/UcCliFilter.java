/*
 * Implements the "filter" SDK command. It rebuilds the parsed command line into one expression
 * string and passes it, together with the SDK framework, to CliFilter.filterAndPrint, which writes
 * its output through feedback.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.uc.cli.interactive.common.CliFilter;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * This class extends the commands available on the CLI.
 *
 */
public class UcCliFilter extends UcCliSdkOperation {

	/**
	 * This command declares no options of its own. The empty set is passed to
	 * convertForShellInterpreter, and addGenerationOptions registers nothing.
	 */
	private static final Set<String> ourOptions = ImmutableSet.of();

	@Override
	public String name() {
		return "filter";
	}

	@Override
	public String description() {
		return "filter components using a custom expression. Expression are of a form "
				+ "'key[=/~]value' where key is a metadata piece (provides, name, category) and value is text to search "
				+ "in that key. '=' means exact equality, whereas '~' just means contains. This expression supports 'and', "
				+ "'or', and parenthesis for order of operations.";
	}

	@Override
	public int run(CommandLine programInput, IUcSdkContent sdk, CliOutput feedback) throws ParseException, Exception {
		String input = UcCli.convertForShellInterpreter(programInput, ourOptions);
		CliFilter.filterAndPrint(input, sdk.framework(), feedback);
		// EXIT_OK is returned whenever filterAndPrint completes without throwing.
		return IApplication.EXIT_OK;
	}

	@Override
	public String helpSuffix() {
		return "<expression>";
	}

	@Override
	public void addGenerationOptions(Options cOptions) {}
}
