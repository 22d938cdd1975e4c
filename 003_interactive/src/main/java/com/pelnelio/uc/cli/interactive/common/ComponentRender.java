/*
 * Formats a component's metadata as aligned, labelled text lines for a terminal, with optional
 * ANSI colour on the labels. renderComponent writes a header, the scalar fields and then each list
 * section, and skips any section whose list is empty. Entries with several values are joined with
 * PAD, so continuation lines start under the first value. Conditional entries get " if
 * <condition>" appended through the two renderConditional overloads, and every path is shown
 * absolute and normalized.
 */
package com.pelnelio.uc.cli.interactive.common;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.IOverrideable;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.comp.TemplateContribution;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

/**
 * Usability helper for converting components to strings.
 */
public final class ComponentRender {
    /**
     * Throwing here also stops instantiation through reflection, not just through the private
     * access modifier.
     */
    private ComponentRender() {
        throw new RuntimeException("ComponentReader is a static utility class and is not intended to be instantiated.");
    }

    /**
     * Options to customize behaviour of {@link ComponentRender#renderComponent(IUcComponent, PrintOptions, PrintWriter)}.
     */
    public static final class PrintOptions {
        /** use colour in rendered output. */
        public PrintOptions useColour(boolean use) {
            // Returns this so calls can be chained; useColour starts as true, so output is
            // coloured unless it is turned off.
            useColour = use;
            return this;
        }

        private boolean useColour = true;
    }

    /**
     * Render a component.
     * @param component the component to render.
     * @param opts render options.
     * @param writer writer to write to.
     */
    public static void renderComponent(IUcComponent component, PrintOptions opts, PrintWriter writer) {
        // A null style makes renderLabel return plain text with no escape codes.
        AttributedStyle labelStyle = opts.useColour ? AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW) : null;
        // The header is passed as the label with empty content, so it is padded and gets ": " like
        // any other label.
        writer.println(renderLabel("--------- " + component.id() + "---------", "", labelStyle));
        writer.println(component.description());
        writer.println(renderLabel("Source", component.metaSource().reportedLocation(), labelStyle));
        writer.println(renderLabel("Displayed As", component.prettyName(), labelStyle));
        writer.println(renderLabel("Category", component.category(), labelStyle));
        writer.println(renderLabel("Version", component.version() + "", labelStyle));
        writer.println(renderLabel("Quality", component.qualityDescription(), labelStyle));
        // With no tags the joined value is an empty string, so the "Tag" line is still printed
        // with nothing after the colon.
        writer.println(renderLabel("Tag", component.tags().stream().collect(Collectors.joining(", ")), labelStyle));


        if (!component.sourceFiles().isEmpty()) {
            // Each conditional entry holds an array of files. The files are joined with PAD after
            // a leading " - ", and the condition is appended once, after the last file of that
            // entry.
            final String sourcesValue = component.sourceFiles().stream().map(condSourceList -> {
                List<SourceFile> rawFiles = List.of(condSourceList.data());
                String s = " - " + rawFiles.stream().map(ComponentRender::renderSourceFile).collect(Collectors.joining(PAD));
                if (!condSourceList.isUnconditional()) {
                    s += " if " + condSourceList.conditionExpression();
                }
                return s;
            }).collect(Collectors.joining(PAD));
            writer.println(renderLabel("Sources", sourcesValue, labelStyle));
        }

        if (!component.includePaths().isEmpty()) {
            final String includesValue = component.includePaths().stream().map(include -> renderConditional(include, ComponentRender::renderInclude)).collect(Collectors.joining(PAD));
            writer.println(renderLabel("Includes", includesValue, labelStyle));
        }

        // The API stream is collected into a list so it can be checked for emptiness and then
        // iterated again in renderApiRules.
        List<ApiRule> provided = component.providedApis().collect(Collectors.toList());
        if (!provided.isEmpty()) {
            String providedValue = renderApiRules(true, provided);
            writer.println(renderLabel("Provides", providedValue, labelStyle));
        }
        List<ApiRule> required = component.requiredApis().collect(Collectors.toList());
        if (!required.isEmpty()) {
            String requiredValue = renderApiRules(false, required);
            writer.println(renderLabel("Requires", requiredValue, labelStyle));
        }

        if (!component.templateFiles().isEmpty()) {
            String templateFileValue = component.templateFiles().stream()
                    .map(file -> renderConditional(file, renderPath(file.data())))
                    .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Template Files", templateFileValue, labelStyle));
        }
        if (!component.templateContributions().isEmpty()) {
            String contribs = component.templateContributions().stream()
                    .map(template -> renderConditional(template, template.data().toString()))
                    .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Template Contrib", contribs, labelStyle));
        }
        if (!component.configFiles().isEmpty()) {
            String configs = component.configFiles().stream()
                    .map(cond -> renderConditional(cond.map(IOverrideable::data), ComponentRender::renderConfigFile))
                    .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Config Files", configs, labelStyle));
        }
    }

    /**
     * Eighteen spaces match the width of a rendered label, 16 padded characters plus ": ", so
     * wrapped values line up under the first value.
     */
    private static final String PAD = System.lineSeparator() + "                  ";

    /**
     * Applies the renderer to the wrapped data, then hands the text to the string overload to add
     * the condition.
     */
    private static <T> String renderConditional(IConditional<T> object, Function<T, String> renderer) {
        StringBuilder value = new StringBuilder();
        value.append(renderer.apply(object.data()));
        return renderConditional(object, value.toString());
    }

    private static String renderConditional(IConditional<?> object, String rendered) {
        // For example, "foo.c" under condition "X" becomes "foo.c if X"; unconditional values are
        // returned unchanged.
        if (!object.isUnconditional()) {
            return String.valueOf(rendered) + " if " + object.conditionExpression();
        }
        return rendered;
    }

    private static String renderConfigFile(ConfigFile configFile) {
        return configFile.sdkConfigFiles().stream()
                .map(ComponentRender::renderPath)
                .collect(Collectors.joining(", "));
    }

    private static String renderApiRules(boolean provided, List<ApiRule> rules) {
        return rules.stream().map(rule -> {
            // The same rule object has a provided side and a required side, and the flag picks
            // which one is shown.
            IConditional<ApiId> apis = provided ? rule.getProvided() : rule.getRequired();
            // The " [shared]" suffix depends only on providedMultiple, so it appears on required
            // lists too. It goes after the condition, as in "api if X [shared]".
            String allowMultiple = rule.providedMultiple() ? " [shared]" : "";
            return renderConditional(apis, apis.data().id()) + allowMultiple;
        }).collect(Collectors.joining(PAD));
    }

    private static String renderSourceFile(SourceFile source) {
        StringBuilder render = new StringBuilder();
        // Each category segment is followed by "/": categories ["a", "b"] with file "x.c" give
        // "a/b/x.c ". The name always gets a trailing space, even when no physical file follows.
        render.append(source.category().stream().map(segment -> segment + "/").collect(Collectors.joining()));
        render.append(source.projectFileName()).append(" ");
        source.physicalFile().ifPresent(phys -> {
            render.append("[ ").append(renderPath(phys)).append(" ]");
        });
        return render.toString();
    }

    private static String renderInclude(ResolvedInclude include) {
        StringBuilder render = new StringBuilder();
        IConditional<ImmutableList<Path>> dirs = include.includeDirectories();
        // The "Dirs" block is written only when there are directories. Include file names are
        // appended straight after it, separated by ", ", each with its own condition.
        if (!dirs.data().isEmpty()) {
            render.append(renderConditional(dirs, ComponentRender::renderIncludeDirPaths));
        }
        // Each file name carries its own condition, and an empty list adds nothing, so an include
        // with neither directories nor files renders as an empty string.
        render.append(include.filenames().stream().map(file -> renderConditional(file, file.data())).collect(Collectors.joining(", ")));
        return render.toString();
    }

    private static String renderIncludeDirPaths(List<Path> directories) {
        StringBuilder render = new StringBuilder();
        render.append("Dirs: [ ");
        render.append(directories.stream().map(ComponentRender::renderPath).collect(Collectors.joining(", ")));
        // The trailing space separates the closing bracket from the file names appended after it.
        render.append(" ] ");
        return render.toString();
    }

    private static String renderPath(Path p) {
        // Relative paths are resolved against the process's working directory, so "inc/../src"
        // becomes "<cwd>/src".
        return p.toAbsolutePath().normalize().toString();
    }

    private static String renderLabel(String label, String content, AttributedStyle labelStyle) {
        // Labels shorter than 16 characters are right-padded with spaces, and longer labels are
        // kept whole, which pushes their content to the right.
        String justifiedLabel = String.format("%-16s: ", label);
        if (labelStyle != null) {
            // The label is styled and the style is reset to DEFAULT before the content, so only
            // the label is coloured. toAnsi turns this into escape sequences.
            return new AttributedStringBuilder().style(labelStyle)
                    .append(justifiedLabel)
                    .style(AttributedStyle.DEFAULT)
                    .append(content)
                    .toAnsi();
        }
        return justifiedLabel + content;
    }

}
