package com.pelnelio.uc.cli.internal.util;

import com.google.common.base.Splitter;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ExclusivityIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.UnfulfilledIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationIssue;
import com.pelnelio.uc.cli.internal.model.CliSessionData;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * 
 * CliUtility has extra utilities that don't fit in any particular given submodule
 * 
 *
 */
public final class CliUtility {

    /**
     * Splits on single spaces and drops empty pieces, so "a  b" yields ["a", "b"] rather than an
     * empty argument between them.
     */
    public static final Splitter ARGS_SPLITTER = Splitter.on(' ').trimResults().omitEmptyStrings();

    private CliUtility() {
        // do nothing
    }

    public static String colourIfNeeded(final String toColour, final CliColour colour, final boolean isColour) {
        if (isColour) {
            return colour.applyColourANSI(toColour);
        } else {
            return toColour;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked", "nullness"})
    public static <T extends ValidationIssue> void printIssuesNicely(final List<T> issues, final PrintStream output, final CliSessionData session) {
        for (final T issue : issues) {
            if (issue instanceof UnfulfilledIssue) {
                final UnfulfilledIssue apiIssue = (UnfulfilledIssue) issue;
                output.println(session.colourIfNeeded(apiIssue.partaker().displayableId(), CliColour.GREEN) + " needs " +
                           session.colourIfNeeded(apiIssue.failedId().id(), CliColour.MAGENTA));
            } else if (issue instanceof ExclusivityIssue){
                final ExclusivityIssue exc = (ExclusivityIssue) issue;
                output.println("Exclusivity Issue with " +
                        session.colourIfNeeded(exc.partaker().displayableId(), CliColour.GREEN) +
                        " from " +
                        session.colourIfNeeded(exc.failedId().id(), CliColour.MAGENTA) +
                        " within rule [" +
                        session.colourIfNeeded(exc.failedRule().toString(), CliColour.YELLOW) +
                        "]: " +
                        "The following rules are exclusive: " +
                        exc.exclusiveSatisfiers().stream().map(rule -> "Component " +
                                session.colourIfNeeded(rule.component().displayableId(), CliColour.GREEN) +
                                " with api rule [" +
                                session.colourIfNeeded(rule.rule().toString(), CliColour.YELLOW) +
                                "]"
                                ).collect(Collectors.joining(System.lineSeparator() + " - " ,
                                        System.lineSeparator() + " - " ,
                                        System.lineSeparator()))
                        );
            } else {
                output.println(issue.message());
            }
        }
    }

    public static CliColour colourForSeverity(final ConfigValidationIssue.Severity s) {
      switch (s) {
        case WARNING: return CliColour.YELLOW;
        case ERROR: return CliColour.RED;
        // Any severity other than WARNING or ERROR is shown in blue.
        default:
            return CliColour.BLUE;
    }
    }

    private static final class TransPair {
        private final String raw;
        private final String trans;
        private TransPair(final String raw, final String trans) {
            this.raw = raw;
            this.trans = trans;
        }

        /**
         * Fills the unused cells of the last row. Its empty raw text pads the cell to the full
         * column width.
         */
        private static final TransPair NONE = new TransPair("", "");
    }

    /**
     * Prints a list of Strings so they appear nicely in several columns. To help with readability and a possible line starting the list,
     * the method includes the possibility to add padding to the beginning of lines, and the current implementation always leaves the first line
     * with no added padding at the beginning of the line.
     * 
     * @param results Items to print nicely.
     * @param writer Printer to the CLI.
     * @param formatter Transform the String before printing if needed, for example to add colour or indicate whether an item is marked.
     * @param width Width to use for printing, in number of characters.
     * @param padding Beginning padding to add to each line of output after the first.
     */
    public static void printStringsNicely(final List<String> results, final PrintStream writer, final UnaryOperator<String> formatter, int width, final String padding) {
        if (results.isEmpty()) {
            return;
        }
        // getAsInt cannot fail because an empty list returned above. For example, a longest item
        // of 8 characters gives a column width of 10.
        final int maximumStringLength = results.stream().mapToInt(String::length).max().getAsInt() + 2; //plus a buffer of 2 characters
        width -= 2; //minus a margin of 2 characters
        // For example, a width of 80 becomes 78, and 78 / 10 gives 7 columns.
        int columns = width / maximumStringLength;
        // When the longest item is wider than the available width, one item is printed per line,
        // and that line exceeds the width.
        if (columns <= 0) {
            columns = 1;
        }
        final Iterator<String> resultIter = results.iterator();
        boolean firstLine = true;
        // Items are placed row by row in list order, left to right.
        while (resultIter.hasNext()) {
            // advance through the loop N times, where N = columns
            final TransPair nextRow[] = new TransPair[columns];
            for (int i = 0; i < columns; ++i) {
                if (resultIter.hasNext()) {
                    final String raw = resultIter.next();
                    final String transformed = formatter.apply(raw);
                    nextRow[i] = new TransPair(raw, transformed);
                } else {
                    nextRow[i] = TransPair.NONE;
                }
            }
            final StringBuilder renderedRow = new StringBuilder();
            if (!firstLine) {
                renderedRow.append(padding);
            }
            // for every TransPair (trans: string to print, raw: unstyled string mainly for initial length calculation)
            for (final TransPair p : nextRow) {
                // Padding uses the raw length so that colour codes added by the formatter do not
                // shift the columns. It is at least 2 because of the buffer added to the column
                // width.
                final int rightPadding = maximumStringLength - p.raw.length();
                assert rightPadding > 0 : "Padding calculated at " + rightPadding + " for "+p.raw+" (transforms to "+p.trans+"). Padding must always be greater than 0";
                renderedRow.append(p.trans);
                for (int padIndex = 0; padIndex < rightPadding; ++padIndex) {
                    renderedRow.append(" ");
                }
            }
            writer.println(renderedRow.toString());
            firstLine = false;
        }
    }
}
