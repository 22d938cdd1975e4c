/*
 * Escapes text for XML or HTML markup by replacing five characters with entity references.
 */
package com.pelnelio.java.utils;

public final class XmlHtmlUtils {

    private XmlHtmlUtils() {
    }

    /** Escapes the five XML special characters; other characters, line breaks too, stay. */
    public static String escapeXML(String text) {
        // The input length is only a lower bound for the output: "a<b" becomes "a&lt;b", six
        // characters. Null text throws at text.length().
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
