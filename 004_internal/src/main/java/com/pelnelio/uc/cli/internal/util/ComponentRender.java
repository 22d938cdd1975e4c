/*
 * Turns a component from the framework's model into labelled, column-aligned text for a terminal.
 * renderComponent drives it: it writes one "label: value" line per property, and the public
 * helpers build each value string. Multi-line values are joined by PAD so that continuation lines
 * start under the value column that renderLabel leaves. Conditional entries get their condition
 * appended through renderConditional, source files are nested by category path, and API and header
 * lists are sorted and split into unconditional and then conditional groups. PrintOptions carries
 * the colour switch and the console width used for wrapping, and the class holds no other state.
 */
package com.pelnelio.uc.cli.internal.util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.TreeMultimap;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.IConflict;
import com.pelnelio.ss.framework.uc.core.api.comp.IOverrideable;
import com.pelnelio.ss.framework.uc.core.api.comp.IRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcBaseDocumentable;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.Overrider;
import com.pelnelio.ss.framework.uc.core.api.comp.ValidationScript;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.VisibilityHint;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utilities for rendering components in a CLI environment.
 */
public final class ComponentRender {

    /**
     * Throws even on reflective access, so the class can only be used through its static methods.
     */
    private ComponentRender() {
        throw new RuntimeException("ComponentReader is a static utility class and is not intended to be instantiated.");
    }

    /**
     * Writes the component's properties to writer, one renderLabel line each. The fixed lines
     * before the documentation block are always printed, even when their value is empty, while
     * each later block is printed only when its collection or optional has content. The SDK root
     * from framework is used only to show include directories relative to it.
     */
    public static void renderComponent(
                final IUcComponent component,
                final IUcFramework framework,
                final PrintOptions opts,
                final PrintStream writer) {

        // set up fields we need
        final Path sdkRoot = framework.directory().toPath();
        // A null style makes renderLabel skip colouring, so labels are plain text when colour is
        // off.
        final CliColour labelStyle = opts.useColour ? CliColour.YELLOW : null;

        // some top-level data
        writer.println(renderLabel("--------- " + component.displayableId() + " ---------", "", labelStyle));
        writer.println(component.description());
        writer.println(renderLabel("Source", component.metaSource().reportedLocation(), labelStyle));
        writer.println(renderLabel("Displayed As", component.label(), labelStyle));
        writer.println(renderLabel("Author", component.author(), labelStyle));
        writer.println(renderLabel("Category", component.category(), labelStyle));
        writer.println(renderLabel("Quality", component.qualityDescription(), labelStyle));

        // Tags are joined with ", ", giving for example "Tag             : a, b"; with no tags the
        // label line still prints with empty content.
        writer.println(renderLabel("Tag", component.tags().stream().collect(Collectors.joining(", ")), labelStyle));
        writer.println(renderLabel("Package", component.packagedAs(), labelStyle));
        writer.println(renderLabel("Instantiability", component.instantiability().toString(), labelStyle));

        // conditionals
        final List<IConditional<? extends IUcBaseDocumentable>> allDocs = Lists.newArrayList(Iterables.concat(component.documentation(), component.customDocumentation()));
        // Standard and custom documentation are merged, standard first, and each entry is shown by
        // its toString with its condition appended.
        if (!allDocs.isEmpty()) {
            final String docValue = allDocs.stream()
                .map(doc -> renderConditional(doc, opts.useColour, Object::toString))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Documentation", docValue, labelStyle));
        }
        if (!component.sourceFiles().isEmpty()) {
            // Sources and other files go through the category tree rendering rather than a flat
            // list.
            final String sourcesValue = renderConditionalSources(component.sourceFiles(), opts.useColour, opts.consoleWidth, false);
            writer.println(renderLabel("Sources", sourcesValue, labelStyle));
        }
        if (!component.includePaths().isEmpty()) {
            final String includesValue = component.includePaths().stream()
                .map(inc -> renderInclude(inc, sdkRoot, opts.useColour, opts.consoleWidth))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Includes", includesValue, labelStyle));
        }
        if (!component.otherFiles().isEmpty()) {
            final String othersValue = renderConditionalSources(component.otherFiles(), opts.useColour, opts.consoleWidth, false);
            writer.println(renderLabel("Others", othersValue, labelStyle));
        }

        // apis
        final List<ApiRule> provided = component.providedApis().collect(Collectors.toList());
        if (!provided.isEmpty()) {
            // The boolean picks which side of each rule is shown: true here for the provided API,
            // while the Requires block below passes false for the required one.
            final String providedValue = renderApiRules(true, provided, opts.useColour, opts.consoleWidth);
            writer.println(renderLabel("Provides", providedValue, labelStyle));
        }
        final List<ApiRule> required = component.requiredApis().collect(Collectors.toList());
        if (!required.isEmpty()) {
            final String requiredValue = renderApiRules(false, required, opts.useColour, opts.consoleWidth);
            writer.println(renderLabel("Requires", requiredValue, labelStyle));
        }
        // Each recommendation renders as "id from x [ inst1, inst2 ]", followed by its condition.
        final ImmutableList<IConditional<IRecommendation>> recommended = component.recommendations();
        if (!recommended.isEmpty()) {
            final String recommendations = recommended.stream()
                .map(rec -> renderConditional(rec, opts.useColour, renderRecommended(rec.data())))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Recommends", recommendations, labelStyle));
        }

        // other attached assets
        if (!component.templates().isEmpty()) {
            // Template files show their absolute normalised path, with " [ exported ] " appended
            // for exported ones.
            final String templateFileValue = component.templates().stream()
                .map(file -> renderConditional(file, opts.useColour,
                    renderPath(file.data().templateFile())
                        + (file.data().isExported() ? " [ exported ] " : "")))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Template Files", templateFileValue, labelStyle));
        }
        if (!component.libraries().isEmpty()) {
            final String libValue = component.libraries().stream()
                .map(lib -> renderConditional(lib, opts.useColour, lib.data().toString()))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Libraries", libValue, labelStyle));
        }


        if (!component.validationScripts().isEmpty()) {
            // Scripts and libraries share one renderer, and the flag only chooses the label.
            renderValidationScripts(component.validationScripts(), writer, true, opts.useColour, labelStyle);
        }
        if (!component.validationLibraries().isEmpty()) {
            renderValidationScripts(component.validationLibraries(), writer, false, opts.useColour, labelStyle);
        }
        if (!component.templateContributions().isEmpty()) {
            final String contribs = component.templateContributions().stream()
                .map(template -> renderConditional(template, opts.useColour, template.data().toString()))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Template Contrib", contribs, labelStyle));
        }
        if (!component.configFiles().isEmpty()) {
            final String configs = component.configFiles().stream()
                .map(cond -> renderConditional(cond, opts.useColour, ComponentRender::renderConfigFile))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Config Files", configs, labelStyle));

        }
        if (!component.overriderConfigFiles().isEmpty()) {
            final String overs = component.overriderConfigFiles().stream()
                .map(cond -> renderConditional(cond, opts.useColour, over -> renderOverrider(over, ComponentRender::renderSimpleConfigFile, opts.useColour)))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("O.riders (cfg)", overs, labelStyle));
        }

        // conflicts
        final ImmutableList<IConditional<IConflict>> conflicts = component.conflicts();
        // Each conflict shows only the conflicting API id and its condition.
        if (!conflicts.isEmpty()) {
            final String conflictsStr = conflicts.stream()
                .map(c -> renderConditional(c, opts.useColour, c.data().apiId()))
                .collect(Collectors.joining(PAD));
            writer.println(renderLabel("Conflicts", conflictsStr, labelStyle));
        }


        // metadata
        component.metadata().ifPresent(meta -> writer.println(renderLabel("Metadata", meta.toString(), labelStyle)));

        // ui hints
        final UiHint<VisibilityHint> visHint = component.uiHint(UiHintId.DATA_VISIBILITY);
        // Only the data-visibility hint is printed, and only when it holds a value.
        visHint.data().ifPresent(vis -> writer.println(renderLabel("[ui] visibility", vis.toString(), labelStyle)));


    }

    /**
     * Joins the scripts with PAD, each by its toString plus its condition, and prints them under
     * "V. Scripts" or "V. Libraries".
     */
    private static void renderValidationScripts(ImmutableList<IConditional<ValidationScript>> scripts,
                                                final PrintStream writer, boolean isScript,  boolean colour, CliColour labelStyle) {
        final String scriptValue = scripts.stream()
            .map(script -> renderConditional(script, colour, script.data().toString()))
            .collect(Collectors.joining(PAD));
        writer.println(renderLabel((isScript)? "V. Scripts" : "V. Libraries", scriptValue, labelStyle));
    }

    /**
     * A line separator followed by 18 spaces: 16 for the left-justified label plus 2 for ": ", so
     * continuation lines line up under the first value.
     */
    private static final String PAD = System.lineSeparator() + "                  ";

    /**
     * Renders sources as an indented tree of category paths, each followed by its file names
     * wrapped to consoleWidth. The first line carries no leading PAD, because renderLabel supplies
     * the label on that line.
     */
    public static String renderConditionalSources(
                final Collection<IConditional<SourceFile>> sources,
                final boolean colour,
                final int consoleWidth,
                final boolean alwaysPad) {
        // Keys sort by category string, so a parent such as "a" comes right before children like
        // "a/b", and files within a category sort by project file name. The value comparator also
        // decides equality, so two sources with the same name in one category are kept once.
        final TreeMultimap<String, IConditional<SourceFile>> multimap = TreeMultimap.create(String::compareTo, (srcThis, srcThat) -> srcThis.data().projectFileName().compareTo(srcThat.data().projectFileName()));
        for (final IConditional<SourceFile> source : sources) {
            multimap.put(source.data().categoryPath(), source);
        }
        // Stack of categories already printed, innermost on top; level equals its size at the
        // start of each pass.
        final Deque<String> categories = new ArrayDeque<>();
        int level = 0;
        final StringBuilder rendered = new StringBuilder();
        boolean firstTime = true;
        for (String cat : multimap.keySet()) {
            if (!categories.isEmpty()) {
                // Pops categories that are not a prefix of this one, dropping one level per pop,
                // so the new category nests under its nearest printed ancestor.
                level = adjustLevel(categories, cat, level);
            }
            if (firstTime) {
                firstTime = false;
            } else { // we don't need to pad the first time, we will pad at the property level.
                rendered.append(PAD);
            }

            // Indent is 4 spaces per level, minus 2 for the "- " marker once it exceeds 2. Level 0
            // gives "- ", level 1 gives two spaces then "- ", and level 2 gives six spaces then "-
            // ".
            int padding = level * 4;
            rendered.append(Strings.repeat(" ", padding > 2 ? padding - 2 : padding))
                .append("- ");

            // Shows only the part past the parent's prefix, so "a/b" under "a" prints as "/b".
            final String cutCat = categories.isEmpty() ? cat : cutCat(categories.peek(), cat);
            rendered.append(CliUtility.colourIfNeeded(cutCat, CliColour.GREEN, colour));

            // Files sit one level deeper than their category.
            level++;

            padding = level * 4;
            // Width left for file names after PAD (its separator plus 18 spaces) and the indent.
            // With the default 80, level 1 and a one-character separator, that is 80 - 19 - 4 =
            // 57.
            final int width = consoleWidth - PAD.length() - padding;
            rendered.append(PAD)
                .append(Strings.repeat(" ", padding > 2 ? padding - 2 : padding))
                .append("- ");

            int remainingWidth = width;
            Iterator<IConditional<SourceFile>> nextFileIter = multimap.get(cat).iterator();
            while (nextFileIter.hasNext()) {
                final IConditional<SourceFile> nextFile = nextFileIter.next();

                final String conditionStatement = nextFile.isUnconditional() ? "" : (" if " + nextFile.conditionExpression());
                final String refinedConditionStatement = CliUtility.colourIfNeeded(conditionStatement, CliColour.MAGENTA, colour);

                final String toRender = nextFile.data().projectFileName() + refinedConditionStatement + (nextFileIter.hasNext() ? ", " : "");

                // Counts the uncoloured condition so colour codes don't use up width, plus 2 for
                // ", " even on the last file. For example, "foo.c" with condition " if X" costs 5
                // + 5 + 2 = 12.
                final int widthGobbled = nextFile.data().projectFileName().length() + conditionStatement.length() + 2;
                remainingWidth -= widthGobbled;
                // When the running budget goes negative, the file starts a new line indented by
                // the full padding. That padding equals the width of the indent plus "- ", so the
                // file lines up under the first file.
                if (remainingWidth < 0) {
                    remainingWidth = width;
                    rendered.append(PAD).append(Strings.repeat(" ", padding));
                }
                rendered.append(toRender);
            }
            // Pushed after rendering so that later categories are compared against it and cut by
            // it.
            categories.push(cat);
        }

        return rendered.toString();
    }

    /**
     * Returns the level for category, popping categories until the top is a prefix of category,
     * and returns 0 once the stack empties. For example, stack [a/b, a] at level 2 with "a/c" pops
     * "a/b" and returns 1. The prefix test is plain string matching, so "ab" also counts as under
     * "a".
     */
    private static int adjustLevel(
                final Deque<String> categories,
                final String category,
                final int level) {

        int curLevel = level;
        while (!categories.isEmpty()) {
            final String pastCat = categories.peek();
            if (category.startsWith(pastCat)) {
                return curLevel;
            } else {
                categories.pop();
                curLevel--;
            }
        }
        return 0;
    }

    /**
     * Removes lastCat from the start of cat when it is a prefix, and otherwise returns cat
     * unchanged; an exact match gives "".
     */
    private static String cutCat(final String lastCat, final String cat) {
        if (cat.startsWith(lastCat)) {
            return cat.substring(lastCat.length(), cat.length());
        }
        return cat;
    }

    /**
     * Renders the payload with renderer, then appends the condition through the string overload.
     */
    public static <T> String renderConditional(
                final IConditional<T> object,
                final boolean colour,
                final Function<T, String> renderer) {
        StringBuilder value = new StringBuilder();
        value.append(renderer.apply(object.data()));
        return renderConditional(object, colour, value.toString());
    }

    /**
     * Appends " if <expression>" in magenta to rendered for conditional objects; unconditional
     * ones come back unchanged.
     */
    public static String renderConditional(
                final IConditional<?> object,
                final boolean colour,
                final String rendered) {
        if (!object.isUnconditional()) {
            return rendered + CliUtility.colourIfNeeded(" if " + object.conditionExpression(), CliColour.MAGENTA, colour);
        } else {
            return rendered;
        }
    }

    /**
     * Id "x" from "y" with instances i1 and i2 gives "x from y [ i1, i2 ]"; absent parts are left
     * out.
     */
    public static String renderRecommended(final IRecommendation rec) {
        return rec.recommendedId() + rec.from().map(f -> " from " + f).orElse("")
                + (rec.recommendedInstances().isEmpty() ? "" : rec.recommendedInstances().stream().collect(Collectors.joining(", ", " [ ", " ]")));
    }

    /**
     * Builds one sentence: the component id, an optional " from" part, the override id, an
     * optional instance restriction, and the data inside "{ }" as rendered by overRender.
     */
    public static <T> String renderOverrider(
                final Overrider<T> over,
                final Function<T, String> overRender,
                final boolean useColour) {
        return CliUtility.colourIfNeeded(over.componentId(), CliColour.GREEN, useColour)
            + over.from().map(ext -> " from " + ext).orElse("")
            + " with "
            + CliUtility.colourIfNeeded(over.overrideId(), CliColour.YELLOW, useColour)
            + over.instance().map(inst -> " only for instance " + CliUtility.colourIfNeeded(inst, CliColour.YELLOW, useColour)).orElse("")
            + " is overriden with { "
            + overRender.apply(over.data())
            + " } ";
    }



    /**
     * Adds the overrideable id only when it differs from the empty string.
     */
    public static String renderConfigFile(final IOverrideable<ConfigFile> overConfigFile) {
        String config = renderSimpleConfigFile(overConfigFile.data());
        if (!overConfigFile.overrideId().equals("")) {
            config = config + " [Overrideable id: " + overConfigFile.overrideId() + "]";
        }
        return config;
    }

    /**
     * Absolute path of the source file, plus the generation directory unless that directory is
     * empty.
     */
    public static String renderSimpleConfigFile(final ConfigFile configFile) {
        String config = renderPath(configFile.sourceFile());
        if (!"".equals(configFile.directory())) {
            config = config + " (generated in " + configFile.directory() + ")";
        }
        return config;
    }

    /**
     * Renders each rule's provided or required side as its id and condition, plus " [shared]" when
     * the rule allows multiple providers. That marker is checked on the rule itself, so it also
     * shows in the Requires list. Unconditional and conditional entries are sorted alphabetically
     * and laid out separately by splitPrettyPrint.
     */
    public static String renderApiRules(
                final boolean provided,
                final List<ApiRule> rules,
                final boolean colour,
                final int consoleWidth) {
        final List<String> unconditionals = new ArrayList<>();
        final List<String> conditionals = new ArrayList<>();
        for (final ApiRule rule : rules) {
            final IConditional<ApiId> api = ruleToCond(rule, provided);
            final String allowMultiple = rule.providedMultiple() ? " [shared]" : "";
            final String result = renderConditional(api, colour, api.data().id()) + allowMultiple;
            if (api.isUnconditional()) {
                unconditionals.add(result);
            } else {
                conditionals.add(result);
            }
        }
        Collections.sort(unconditionals);
        Collections.sort(conditionals);
        return splitPrettyPrint(unconditionals, conditionals, consoleWidth);
    }

    private static IConditional<ApiId> ruleToCond(
                final ApiRule rule,
                final boolean provided) {
        return provided ? rule.getProvided() : rule.getRequired();
    }

    /**
     * Joins the category segments with "/", then adds "/name " and the physical file in brackets
     * when present, e.g. "cat/sub/foo.c [ /abs/foo.c ]".
     */
    public static String renderSourceFile(final SourceFile source) {
        final StringBuilder render = new StringBuilder();
        render.append(source.category().stream().collect(Collectors.joining("/")));
        render.append("/").append(source.projectFileName()).append(" ");
        source.physicalFile().ifPresent(phys -> render.append("[ ").append(renderPath(phys)).append(" ]"));
        return render.toString();
    }

    /**
     * Relativises the include directory against the SDK root and prints it as a header line. It
     * then lists the header files, sorted and split the same way as API rules.
     */
    public static String renderInclude(
                final IConditional<ResolvedInclude> include,
                final Path sdkRoot,
                final boolean colour,
                final int consoleWidth) {
        final StringBuilder render = new StringBuilder();
        final Path dir = include.data().includeDirectory();
        final Path correctedDir = sdkRoot.relativize(dir);
        // Backslashes become slashes so the directory string uses "/" separators on any platform,
        // matching the "/" appended before the cut below.
        final String correctedDirString = correctedDir.toString().replace("\\", "/");
        render.append("Include Path: ").append(renderConditional(include, colour, CliUtility.colourIfNeeded(correctedDirString, CliColour.GREEN, colour))).append(PAD);
        final List<String> unconditionals = new ArrayList<>();
        final List<String> conditionals = new ArrayList<>();
        for (final IConditional<SourceFile> source : StreamUtils.iterableOf(include.data().headerFiles())) {
            // Cuts the include directory and its separator off each header path. For example,
            // dir "inc" and path "inc/foo.h" give "foo.h"; dir "" (the SDK root) cuts nothing.
            final String renderedCond = renderConditional(source, colour, s -> cutCat(correctedDirString + "/", s.projectPath()));
            if (source.isUnconditional()) {
                unconditionals.add(renderedCond);
            } else {
                conditionals.add(renderedCond);
            }
        }
        Collections.sort(unconditionals);
        Collections.sort(conditionals);
        return render.append(splitPrettyPrint(unconditionals, conditionals, consoleWidth)).toString();
    }

    /**
     * Lays out both lists through CliUtility.printStringsNicely into in-memory buffers. It uses
     * the console width less the 18-column indent, and passes that indent as the prefix. The
     * conditional block follows the unconditional one, with the indent in front, only when
     * conditionals exist.
     */
    private static String splitPrettyPrint(
                final List<String> unconditionals,
                final List<String> conditionals,
                final int consoleWidth) {

        final int modConsoleWidth = consoleWidth - PAD_NO_LB.length();
        final ByteArrayOutputStream uncondInternalWriter = new ByteArrayOutputStream();
        final PrintStream uncondWriter = new PrintStream(uncondInternalWriter);
        CliUtility.printStringsNicely(unconditionals, uncondWriter, s -> s, modConsoleWidth, PAD_NO_LB);
        final ByteArrayOutputStream condInternalWriter = new ByteArrayOutputStream();
        final PrintStream condWriter = new PrintStream(condInternalWriter);
        CliUtility.printStringsNicely(conditionals, condWriter, s -> s, modConsoleWidth, PAD_NO_LB);

        return uncondInternalWriter.toString()
            + (conditionals.isEmpty() ? "" : PAD_NO_LB + condInternalWriter.toString());
    }

    /**
     * Relative paths resolve against the process working directory, and "." and ".." segments are
     * removed.
     */
    public static String renderPath(final Path p) {
        return p.toAbsolutePath().normalize().toString();
    }

    public static String renderLabel(
                final String label,
                final String content,
                final CliColour labelStyle) {
        // Left-justifies to 16 columns, so "Tag" becomes "Tag" plus 13 spaces then ": ", 18
        // characters in all. Longer labels are not cut and push the content to the right.
        final String justifiedLabel = String.format("%-16s: ", label);
        // With a style only the label is coloured; passing true forces colouring because a
        // non-null style already means colour is wanted.
        if (labelStyle != null) {
            return CliUtility.colourIfNeeded(justifiedLabel, labelStyle, true) + content;
        }
        return justifiedLabel + content;
    }
    /**
     * The same 18-column indent as PAD, without the line break, for output that already starts on
     * its own line.
     */
    private static final String PAD_NO_LB = "                  ";

    /**
     * Fluent options for renderComponent, whose private fields the outer class reads directly.
     * Defaults are colour on and 80 columns.
     */
    public static final class PrintOptions {

        public PrintOptions consoleWidth(final int width) {
            this.consoleWidth = width;
            return this;
        }

        public PrintOptions useColour(final boolean use) {
            this.useColour = use;
            return this;
        }

        private boolean useColour = true;
        private int consoleWidth = 80;

    }



}
