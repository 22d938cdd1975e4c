package com.pelnelio.uc.cli.internal.util;

/**
 * ANSI foreground colours for console text. Whether to colour at all is decided by the callers
 * (see {@link CliUtility#colourIfNeeded(String, CliColour, boolean)}), never here.
 */
public enum CliColour {
    RED(31),
    GREEN(32),
    YELLOW(33),
    BLUE(34),
    MAGENTA(35),
    CYAN(36);

    private static final String ESCAPE = "\u001B[";
    private static final String RESET = ESCAPE + "0m";

    private final int code;

    CliColour(int code) {
        this.code = code;
    }

    /**
     * Wraps the text in this colour and a reset, e.g. RED gives ESC[31m text ESC[0m.
     */
    public String applyColourANSI(String text) {
        return ESCAPE + code + "m" + text + RESET;
    }
}
