/*
 * Evaluates a filter expression, written in an ANTLR grammar, against every stock component of a
 * framework. It then either returns the matching components or prints their names. One lexer and
 * parser are built per call and re-run for each component, with the component passed in as input.
 * The value the parse produces decides whether that component matches. A syntax error cancels
 * parsing through an error listener that throws.
 */
package com.pelnelio.uc.cli.interactive.common;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.internal.filter.FilterEngine;
import com.pelnelio.uc.cli.internal.filter.SearchableComponent;
import com.pelnelio.uc.cli.internal.filter.generated.FilterGrammerLexer;
import com.pelnelio.uc.cli.internal.filter.generated.FilterGrammerParser;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class CliFilter
{
	/**
	 * Throwing here also makes creating an instance through reflection fail.
	 */
	private CliFilter()
	{
		throw new RuntimeException("CliFilter is a static utility class not intended for instantiation");
	}
	
	public static void filterAndPrint(String expression, IUcFramework framework,
		CliOutput feedback, InteractiveSessionContext context)
	{
		// The expression is trimmed, and the matched components are reduced to their names before
		// printing.
		List<String> filtered = filter(expression.trim(), framework, feedback).stream().
			map(IUcSharedMetadata::name).collect(Collectors.toList());
		CliUtility.printStringsNicely(filtered, feedback.out, context);
	}
	public static ImmutableList<IUcComponent> filter(String expression,
		IUcFramework framework, CliOutput feedback)
	{
		ANTLRInputStream inputStream = new ANTLRInputStream(expression.trim());
		FilterGrammerLexer lexer = new FilterGrammerLexer(inputStream);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		FilterGrammerParser parser = new FilterGrammerParser(tokens);
		//abort parsing on the first syntax error
		parser.addErrorListener(new BaseErrorListener()
		{
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e)
			{
				throw new ParseCancellationException("Filter syntax error: line " + line + ":" + charPositionInLine + " " + msg);
			}
		});
		ImmutableList.Builder<IUcComponent> found = new ImmutableList.Builder<>();
		try
		{
			for (Iterator<IUcComponent> iter = framework.stockComponents().iterator(); iter.hasNext();)
			{
				IUcComponent comp = iter.next();
				// Each component is parsed from the same token stream, and the result depends on
				// the component given as input.
				FilterGrammerParser.ProcessWithInputContext proc = parser.processWithInput(new SearchableComponent(comp, ""), UcCoreLogger.unifiedLogger());
				boolean passes = singleFilter(comp, proc);
				// reset rewinds the parser and its token stream. Without it, the next component's
				// parse would start after the tokens already consumed.
				parser.reset();
				if (passes)
				{
					found.add(comp);
				}
			}
		}
		catch (ParseCancellationException ex)
		{
			//a syntax error stops filtering; components matched so far are returned
		}
		return found.build();
	}
	/**
	 * A FilterEngine.Compatible value decides through isTrue, and a Boolean decides directly. Any
	 * other value, null included, throws IllegalStateException, which filter does not catch.
	 */
	private static boolean singleFilter(IUcComponent comp, FilterGrammerParser.ProcessWithInputContext proc)
	{
		if (proc.value instanceof FilterEngine.Compatible)
		{
			return ((FilterEngine.Compatible)proc.value).isTrue();
		}
		if (Boolean.TRUE.equals(proc.value))
		{
			return true;
		}
		if (Boolean.FALSE.equals(proc.value))
		{
			return false;
		}
		throw new IllegalStateException("Failed to parse the expression, got " + proc.value);
	}
}
