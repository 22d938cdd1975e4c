/*
 * Handles the editor command. Input starting with "-" is a configuration subcommand that shows,
 * sets or clears the external editor path kept in the persisted CLI config. Any other input is
 * taken as a component id, and that component's metadata source file is opened in the configured
 * editor as a separate process. Once persisted, the editor path is read back through the same
 * config on later calls.
 */
package com.pelnelio.uc.cli.interactive.common;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;
import com.pelnelio.uc.cli.interactive.persist.IPersistedCliConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

public class CliEditor
{
	public static void handleEditorCommand(String input, IUcFramework framework,
		CliOutput feedback, InteractiveSessionContext context)
	{
		if (input.startsWith("-"))
		{
			handleConfiguration(input, feedback);
		}
		else
		{
			// The id is trimmed before lookup; an unknown id prints an error and nothing is
			// launched.
			Optional<IUcComponent> found = framework.findComponent(ComponentId.get(input.trim()));
			if (!found.isPresent())
			{
				feedback.err.println("Cannot open editor: no component found for " + input);
			}
			else
			{
				handleEditorOpen(found.get(), feedback, context);
			}
		}
	}
	/**
	 * Supports -supported, -set path <value>, -clear path and -current. An unknown variable under
	 * -set or -clear returns inside its own case. Any other command word falls out of the switch
	 * to the final "Unrecognised editor command" message.
	 */
	private static void handleConfiguration(String input, CliOutput feedback)
	{
		Pair<String, String> commandValue = CliUtility.extractCommand(input);
		String command = commandValue.first();
		String arguments = commandValue.second();
		IPersistedCliConfig persistConfig = feedback.config;
		switch (command)
		{
			case "-supported":
			{
				printSupported(feedback.out);
				return;
			}
			case "-set":
			{
				Pair<String, String> variableValue = CliUtility.extractCommand(arguments);
				String variable = variableValue.first();
				String value = variableValue.second();
				switch (variable)
				{
					case "path":
					{
						// The value is set before persist is called, so a persist failure is only
						// reported here; the set call is not undone.
						persistConfig.set(CorePersistables.EXTERNAL_APP_EDITOR, value);
						try
						{
							persistConfig.persist();
							feedback.out.println("Path set to " + value + " and saved.");
						}
						catch (IOException ex)
						{
							feedback.err.println("Could not persist value to storage: " + ex.getMessage());
							Log.error(ex.getMessage(), ex);
						}
						return;
					}
					default:
					{
						feedback.out.println("Unrecognised variable " + variable);
						return;
					}
				}
			}
			case "-clear":
			{
				switch (arguments)
				{
					case "path":
					{
						// Clearing follows the same order as -set: clear in the config first, then
						// persist, and on IOException only report and log.
						persistConfig.clear(CorePersistables.EXTERNAL_APP_EDITOR);
						try
						{
							persistConfig.persist();
							feedback.out.println("Path cleared.");
						}
						catch (IOException ex)
						{
							feedback.err.println("Could not persist clear: " + ex.getMessage());
							Log.error(ex.getMessage(), ex);
						}
						return;
					}
					default:
					{
						feedback.out.println("Unrecognised variable " + arguments);
						return;
					}
				}
			}
			case "-current":
			{
				feedback.out.println("Current editor: " +
									 feedback.config.get(CorePersistables.EXTERNAL_APP_EDITOR).orElse("none"));
				return;
			}
		}
		feedback.out.println("Unrecognised editor command " + command);
	}
	/**
	 * Prints a fixed list of app names; the list is not checked against the configured path.
	 */
	private static void printSupported(PrintWriter feedback)
	{
		feedback.println("Known Supported Apps: ");
		feedback.println("Atom, Notepad++");
	}
	private static void handleEditorOpen(IUcComponent found, CliOutput feedback, InteractiveSessionContext context)
	{
		// The component's metadata source path is made absolute and normalized, so the editor
		// receives a full path that does not depend on its working directory.
		String argument = found.metaSource().path().toAbsolutePath().normalize().toString();
		String editor = feedback.config.get(CorePersistables.EXTERNAL_APP_EDITOR).orElse("");
		if (Strings.isNullOrEmpty(editor))
		{
			feedback.out.println("Cannot open editor: none defined. Use editor -set path <app_path> first.");
			return;
		}
		ProcessBuilder pb = new ProcessBuilder();
		// The editor runs in the session's current directory, or in the process working directory
		// when no context is given.
		if (context != null)
		{
			pb.directory(context.currentDirectory().toFile());
		}
		else
		{
			pb.directory(CliUtility.workingDirectory().toFile());
		}
		// The editor path is the program and the file is a single argument. No shell is involved,
		// so spaces in either are not split.
		pb.command(editor, argument);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		try
		{
			// The editor is started but not waited on, so the command returns while the editor is
			// still running. Its output is discarded and its input closed, so no pipe is left open.
			pb.start().getOutputStream().close();
		}
		catch (IOException e)
		{
			feedback.err.println("Editor could not start: " + e.getMessage());
			Log.warning(e.getMessage(), e);
		}
	}
}
