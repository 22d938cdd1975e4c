// Stand-in for the host platform: a piece of text with a display style.
package com.pelnelio.ss.platform.api.security.core;

public record RichText(String text, Style style) {

    public enum Style {
        NORMAL, ERROR, WARNING, SUCCESS, HIGHLIGHT
    }
}
