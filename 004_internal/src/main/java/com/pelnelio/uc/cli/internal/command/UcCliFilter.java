/*
 * Filters components against a grammar expression typed on the command line, then prints each
 * match with any metadata the expression collected. call loads a required SDK and an optional
 * project, and decideComponentUniverse picks which components to search: the project's truly
 * selected components when a project loads, otherwise every main-framework component plus every
 * SDK extension's components. Each component is paired with an extension id string, which stays
 * empty for the main framework. filter builds one lexer and parser and re-runs the same expression
 * once per component, resetting the parser between runs. A syntax error anywhere aborts the whole
 * search, and filterAndPrint turns it into exit code 1.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliForce;
import com.pelnelio.uc.cli.internal.command.mixin.CliProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.command.mixin.CliSlcSdk;
import com.pelnelio.uc.cli.internal.command.model.SltSdkFeatures;
import com.pelnelio.uc.cli.internal.filter.FilterEngine;
import com.pelnelio.uc.cli.internal.filter.SearchableComponent;
import com.pelnelio.uc.cli.internal.filter.generated.FilterGrammerLexer;
import com.pelnelio.uc.cli.internal.filter.generated.FilterGrammerParser;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SearchedComponent;
import com.pelnelio.uc.cli.internal.model.ShowSdkWarnings;
import com.pelnelio.uc.cli.internal.util.CliColour;
import com.pelnelio.uc.cli.internal.util.CliGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Filter components in the universe based on a grammar expression
 *
 */
@CommandLine.Command(name = "filter",
        description = "filter components using a custom expression. "
                + "Expression are of a form 'key[=/~]value' "
                + "where key is a metadata piece (provides, name, category) "
                + "and value is text to search in that key. "
                + "'=' means exact equality, whereas '~' just means contains. "
                + "This expression supports 'and', 'or', and parenthesis for order of operations. "
                + "If a project is supplied, then this filter operation will only run against the project selected components.\n "
                + "If searching on a term with spaces, you must wrap the entire search parameter in quotes and the value itself in single quotes. "
                + "So, search \"label='GPIO Init Core'\" not \"label=GPIO Init Core\"")
public class UcCliFilter implements Callable<Integer> {
    @CommandLine.Mixin
    private BaseOptions cliConfig;

    @CommandLine.Mixin
    private CliSdk sdkBase;
    @CommandLine.Mixin
    private CliSlcSdk ptcSdkBase;

    @CommandLine.Mixin
    private CliProject projectBase;

    @CommandLine.Mixin
    private CliForce force;

    @CommandLine.ParentCommand
    private CliRoot root;

    /**
     * AntlrConsumer joins every remaining command-line word into this one string, so an unquoted
     * expression spread over several arguments still arrives as a single expression.
     */
    @CommandLine.Parameters(parameterConsumer = AntlrConsumer.class)
    private String antlrExpression;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);
        // An SDK is mandatory: if none loads, SdkRequiredException ends the command before any
        // project or expression is examined.
        IUcSdk ptcSdk = ptcSdkBase
                .loadPtcSdk(feedback, sdkBase, ShowSdkWarnings.DO_NOT_SHOW_WARNINGS)
                .orElseThrow(SdkRequiredException::new);

        // The project is optional; a failed or absent load gives null, which makes
        // decideComponentUniverse search the whole SDK instead.
        IUcProject project = projectBase
                .loadProject(ptcSdk, feedback, SltSdkFeatures.fromMixin(sdkBase, feedback), false, false, force.forceOperations())
                .orElse(null);

        Stream<SearchableComponent> components = decideComponentUniverse(ptcSdk, project, feedback);
        feedback.unifiedLogger().internalInfo("Parsed ANTLR expression: " + antlrExpression, null);
        return filterAndPrint(antlrExpression, components, feedback);
    }

    /**
     * Returns a lazy stream that filter consumes exactly once, so callers must not reuse it.
     */
    private Stream<SearchableComponent> decideComponentUniverse(IUcSdk sdk, IUcProject project, ICliOutput feedback) {
        if (project != null) {
            IUcSdkReference mainSdkReference = sdk.framework().frameworkReference();
            // A project is searched through its selected components, with each one tagged by the
            // framework that supplies it.
            return projectComponentStream(project, feedback)
                    .map(comp -> {
                        // The tag stays empty when no framework is found for the component or when
                        // it is the main SDK's own framework, so only components from other
                        // frameworks carry an id.
                        String extId = project.ucFramework().frameworkForComponent(comp.id())
                                .map(IUcFrameworkCommon::frameworkReference)
                                .filter(ref -> !ref.equals(mainSdkReference))
                                .map(Object::toString)
                                .orElse("");
                        return new SearchableComponent(comp, extId);
                    });
        }
        // Without a project, main-framework components get an empty tag and each extension's
        // components get that extension's id.
        return Streams.concat(
                sdk.framework().allComponents().map(c -> new SearchableComponent(c, "")),
                sdk.framework().sdkExtensions().entrySet().stream().flatMap(UcCliFilter::allSearchableComponentsInExtension)
        );
    }

    private static Stream<SearchableComponent> allSearchableComponentsInExtension(Map.Entry<IUcSdkExtensionId, IUcAdditionalFramework> idAndExtPair) {
        String extId = idAndExtPair.getKey().toString();
        return idAndExtPair.getValue().allComponents().map(comp -> new SearchableComponent(comp, extId));
    }

    /**
     * Consumes all remaining arguments, leaving none for any later parameter, and stores them
     * space-separated; for example, the arguments label=a, or and name~b become "label=a or
     * name~b".
     */
    private static class AntlrConsumer implements CommandLine.IParameterConsumer {
        @Override
        public void consumeParameters(Stack<String> args, CommandLine.Model.ArgSpec argSpec, CommandLine.Model.CommandSpec commandSpec) {
            StringBuilder exp = new StringBuilder();
            while (!args.isEmpty()) {
                String next = args.pop();
                // A separator is added only while more arguments remain, so the joined expression
                // never ends with a space.
                String space = args.isEmpty() ? "" : " ";
                exp.append(next).append(space);
            }
            argSpec.setValue(exp.toString());
        }
    }

    /**
     * A failed internal validation is only reported: filtering still goes on over whatever
     * selection could be calculated.
     */
    private Stream<IUcComponent> projectComponentStream(IUcProject project, ICliOutput feedback) {
        boolean apiValidationSucceeded = CliGenerator.internalValidationApi(project, feedback);
        if (!apiValidationSucceeded) {
            feedback.out().println("Some components may not be present due to invalid project state.");
            feedback.out().println("Continuing with filter based on incomplete component selection:");
        }

        // Only the "truly selected" components of the project are searched
        return UcApiUtils.calculateSelected(project).trulySelectedStream();
    }

    /**
     * Returns 1 for a blank expression or a syntax error, and otherwise EXIT_OK, even when nothing
     * matched.
     */
    public static int filterAndPrint(String expression, Stream<SearchableComponent> mainFramework, ICliOutput feedback) {
        // Trimming first makes a whitespace-only expression count as empty.
        expression = expression.trim();
        if ("".equals(expression)) {
            feedback.err().println("Cannot call filter without something to filter on");
            return 1;
        }
        boolean colour = feedback.session().isColour();

        try {
            for (SearchedComponent comp : filter(expression, mainFramework, feedback.unifiedLogger())) {
                String compId = comp.component().id();
                // Metadata entries are joined by newlines, and each continuation line is indented
                // by the id length plus one; for an id of "gpio" (4 characters), continuation
                // lines start with 5 spaces.
                String metadataString = comp.metadata().stream().collect(Collectors.joining(System.lineSeparator() + Strings.repeat(" ", compId.length() + 1)));
                if (colour) {
                    feedback.out().println(comp.displayableId() + " " + CliColour.YELLOW.applyColourANSI(metadataString));
                } else {
                    feedback.out().println(comp.displayableId() + " [ " + metadataString + " ] ");
                }
            }
            return IApplication.EXIT_OK;
        } catch (ParseCancellationException e) {
            // Bad syntax. Our listener will print the error message and we can err out here.
            return 1;
        }
    }

    /**
     * Lexer, token stream and parser are created once and shared by every component; only the
     * input passed to processWithInput changes between evaluations.
     */
    public static ImmutableList<SearchedComponent> filter(String expression, Stream<SearchableComponent> components, IUnifiedLogger logger)
            throws ParseCancellationException {
        ANTLRInputStream inputStream = new ANTLRInputStream(expression.trim());
        FilterGrammerLexer lexer = new FilterGrammerLexer(inputStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FilterGrammerParser parser = new FilterGrammerParser(tokens);

        // The listener logs the first syntax error as a user warning and then throws. This stops
        // the loop, so no partial list is returned; the exception goes to the caller, which
        // filterAndPrint catches.
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                String fullMessage = "Cannot perform filter: line " + line + ":" + charPositionInLine + " " + msg;
                logger.userWarning(fullMessage, null);
                throw new ParseCancellationException(fullMessage);
            }
        });

        ImmutableList.Builder<SearchedComponent> found = new ImmutableList.Builder<>();
        Iterator<SearchableComponent> iter = components.iterator();
        while (iter.hasNext()) {
            SearchableComponent next = iter.next();
            FilterGrammerParser.ProcessWithInputContext proc = parser.processWithInput(next, logger);
            SearchedComponent searched = singleFilter(next, proc);
            // reset rewinds the parser to the start of the shared token stream; without it, the
            // next component would be evaluated from where the previous parse ended.
            parser.reset();
            if (searched != null) {
                found.add(searched);
            }
        }

        return found.build();
    }

    /**
     * Turns one parse result into a match or null. A Compatible value passes on its metadata,
     * while a plain Boolean TRUE matches with empty metadata.
     */
    private static SearchedComponent singleFilter(SearchableComponent component, FilterGrammerParser.ProcessWithInputContext proc) {
        if (proc.value instanceof FilterEngine.Compatible) {
            FilterEngine.Compatible procValue = (FilterEngine.Compatible) proc.value;
            if (procValue.isTrue()) {
                return new SearchedComponent(component, procValue.metadata());
            } else {
                return null;
            }

        } else if (Boolean.TRUE.equals(proc.value)) {
            return new SearchedComponent(component, ImmutableList.of());
        } else if (Boolean.FALSE.equals(proc.value)) {
            return null;
        } else {
            // Any other value type raises IllegalStateException, which filterAndPrint does not
            // catch, unlike ParseCancellationException.
            throw new IllegalStateException("Failed to parse the expression, got " + proc.value);
        }
    }
}
