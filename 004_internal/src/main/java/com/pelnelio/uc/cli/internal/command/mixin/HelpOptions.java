package com.pelnelio.uc.cli.internal.command.mixin;

import picocli.CommandLine;

/**
 * The help option shared by every command through {@link BaseOptions}, and by the adapter pack groups.
 */
public class HelpOptions {
    /**
     * picocli prints the usage of the command it is given on and runs nothing else.
     */
    @CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, description = "Show this help message and exit.")
    private boolean help;
}
