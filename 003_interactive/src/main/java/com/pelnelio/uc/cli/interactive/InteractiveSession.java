/*
 * Runs an interactive command loop on a JLine terminal. Before the first prompt it restores the
 * saved SDK and then the saved project from persisted configuration. It then reads trimmed lines
 * and handles quit/exit, help, or an operation looked up by the line's first word. The
 * InteractiveSessionContext holds the terminal, framework, project and current directory;
 * operations act on it, and both prompts are built from it. The project restore checks the context
 * for a framework, so it runs after the SDK restore.
 */
package com.pelnelio.uc.cli.interactive;

import com.google.common.base.Strings;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.uc.cli.interactive.common.CliUtility;
import com.pelnelio.uc.cli.interactive.common.InteractiveSessionContext;
import com.pelnelio.uc.cli.interactive.internal.CliProject;
import com.pelnelio.uc.cli.interactive.internal.CoreOperations;
import com.pelnelio.uc.cli.interactive.internal.InternalSdkLoader;
import com.pelnelio.uc.cli.interactive.operation.Operation;
import com.pelnelio.uc.cli.interactive.persist.CorePersistables;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public class InteractiveSession
{
	private final InteractiveSessionContext context;

	public InteractiveSession() throws IOException
	{
		context = new InteractiveSessionContext(TerminalBuilder.builder().build());
	}

	public void start() throws IOException
	{
		String prompt = calculateLeftPrompt();
		Terminal term = context.terminal();
		LineReader reader = LineReaderBuilder.builder().
			terminal(term).
			build();
		// The SDK is restored first because the project step below needs a framework in the
		// context. A failed load only prints a message, and the session still starts.
		context.persistedConfiguration().get(CorePersistables.SDK).ifPresent
			(sdkLoc ->
			{
				if (!InternalSdkLoader.handleFrameworkLoad(sdkLoc, context))
				{
					term.writer().println("Could not load sdk '" + sdkLoc + "' from saved configuration.");
				}
			}); 
		
		context.persistedConfiguration().get(CorePersistables.PROJECT).ifPresent
			(projLoc ->
			{
				if(!context.framework().isPresent())
				{
					term.writer().println("Could not load project '" + projLoc + "' because there is no configured framework.");
				}
				else
				{
					// A saved relative project path is resolved against the session's current
					// directory; Path.resolve returns an absolute saved path unchanged.
					Path resolvedLocation = context.currentDirectory().resolve(projLoc);
					// On failure the issue is printed and logged and no project is set. On success
					// the project is stored together with the path it was loaded from.
					CliUtility.loadProject(resolvedLocation, context.framework().get().framework())
					.mapError(issue ->
					{
						term.writer().println("Could not load project: " + issue.getMessage());
						Log.warning(issue.getMessage(), issue);
					})
					.ifPresent(proj ->
					{
						context.setProject(new CliProject(proj, resolvedLocation));
						term.writer().println("Loaded project " + proj.name());
					});
				}
			});
		
		while (true)
		{
			String line = readLine(reader, prompt);
			// readLine returns null after Ctrl-C, so an interrupt gives a fresh prompt without
			// ending the session.
			if (line == null)
			{
				continue;
			}
			// Quit and exit are matched against the whole trimmed line, ignoring case. End of
			// input (Ctrl-D) arrives here as "exit". The session's terminal is closed on the way out.
			if ("quit".equalsIgnoreCase(line) || "exit".equalsIgnoreCase(line))
			{
				term.close();
				return;
			}
			// The pair's first part is matched as the command word, and its second part is passed
			// on as the command's arguments.
			Pair<String, String> opLine = CliUtility.extractCommand(line);
			if ("help".equalsIgnoreCase(opLine.first()))
			{
				printHelp(opLine.second(), context);
				continue;
			}
			Operation op = CoreOperations.fromLine(opLine.first());
			if (op == null)
			{
				term.writer().println("Unknown command '" + opLine.first() + "'. Type 'help' for list of commands.");
				continue;
			}
			assert op != null : "loop should have continued with null operation";
			// When the context does not meet the operation's needs, requirements is called instead
			// and perform is skipped.
			if (op.canPerform(context))
			{
				try
				{
					op.perform(opLine.second(), context);
				}
				catch (Exception ex)
				{
					Log.error(ex.getMessage(), ex);
					term.writer().println(
						"An error occurred performing " + opLine.first() + ": " +
							ex.getClass().getCanonicalName() + " " + ex.getMessage());
				}
			}
			else
			{
				op.requirements(context);
			}
			// The prompt is rebuilt only after an operation is dispatched, so the dirty marker
			// follows changes. Help and unknown commands continue before this line and keep the
			// old prompt.
			prompt = calculateLeftPrompt();
		}
	}

	/**
	 * A null or empty argument lists every operation; any other text is passed on as the command
	 * to explain.
	 */
	private static void printHelp(String command, InteractiveSessionContext context)
	{
		PrintWriter writer = context.terminal().writer();
		if (Strings.isNullOrEmpty(command))
		{
			writer.println("Commands available at this level: ");
			CoreOperations.showOperations(context);
			writer.println("You may exit with 'exit' or 'quit' at any time.");
		}
		else 
		{
			CoreOperations.showHelpFor(command, context);
		}
	}

	/**
	 * Reads one line with the right prompt and no mask character or initial buffer. Ctrl-C gives
	 * null and end of input gives "exit"; any other line comes back trimmed.
	 */
	private String readLine(LineReader reader, String prompt)
	{
		String line = null;
		try
		{
			line = reader.readLine(prompt, calculateRightPrompt(), (Character) null, null);
		}
		catch (UserInterruptException ignored)
		{
		}
		catch (EndOfFileException ex)
		{
			return "exit";
		}
		return line == null ? null : line.trim();
	}
	/**
	 * Builds a green ANSI prompt, "uc> ", prefixed with "*" while the project is dirty, for
	 * example "*uc> ".
	 */
	private String calculateLeftPrompt()
	{
		AttributedStringBuilder promptBuilder = new AttributedStringBuilder();
		promptBuilder.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN));
		if(context.isProjectDirty())
		{
			promptBuilder.append("*");
		}
		promptBuilder.append("uc> ");
		return promptBuilder.toAnsi();
	}
	/**
	 * Builds a two-line right prompt: the framework name and version in blue, or a red "No
	 * Framework", then the project name in blue, or a red "No Project". A null version drops both
	 * the version and its leading space.
	 */
	private String calculateRightPrompt()
	{
		String topString = context.framework().map(framework -> new AttributedStringBuilder().
			style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BLUE)).
			append(framework.framework().name()).
			append(framework.framework().version() != null ? " " + framework.framework().version() : "").
			toAnsi()).
			orElse(new AttributedStringBuilder().
				style(AttributedStyle.DEFAULT.foreground(AttributedStyle.RED)).
				append("No Framework").
				toAnsi());
		String bottomString = context.project().
			map(project -> new AttributedStringBuilder().
				style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BLUE)).
				append(project.project().name()).
				toAnsi()).
			orElse(new AttributedStringBuilder().
				style(AttributedStyle.DEFAULT.foreground(AttributedStyle.RED)).
				append("No Project").
				toAnsi());
		return topString + " " + System.lineSeparator() + bottomString;
	}
}
