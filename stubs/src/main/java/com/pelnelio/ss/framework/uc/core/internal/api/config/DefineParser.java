// Stand-in for the host platform: reads the object-like #defines of a configuration header.
package com.pelnelio.ss.framework.uc.core.internal.api.config;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class DefineParser {
    private static final Pattern DEFINE = Pattern.compile("^\\s*#\\s*define\\s+([A-Za-z_]\\w*)(?![\\w(])\\s*(.*)$");

    private DefineParser() {
    }

    /** "#define NAME value // note" gives NAME with expansion "value"; function-like macros are skipped. */
    public static Stream<Define> parseDefines(Reader reader) {
        return new BufferedReader(reader).lines()
                .map(DEFINE::matcher)
                .filter(Matcher::matches)
                .map(m -> new Define(m.group(1), stripComment(m.group(2))));
    }

    private static String stripComment(String expansion) {
        int line = expansion.indexOf("//");
        int block = expansion.indexOf("/*");
        int cut = line < 0 ? block : block < 0 ? line : Math.min(line, block);
        return (cut < 0 ? expansion : expansion.substring(0, cut)).trim();
    }

    public static final class Define {
        private final String name;
        private final String expansion;

        public Define(String name, String expansion) {
            this.name = name;
            this.expansion = expansion;
        }

        public String getName() {
            return name;
        }

        public String getExpansion() {
            return expansion;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Define && name.equals(((Define) o).name) && expansion.equals(((Define) o).expansion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, expansion);
        }

        @Override
        public String toString() {
            return name + " " + expansion;
        }
    }
}
