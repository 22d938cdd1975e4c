/*
 * Parent command for export-metadata: run alone it prints usage and exits 1. Its subcommand gets
 * its output from session(), which applies this command's shared options through the root command.
 */
package com.pelnelio.uc.cli.internal.command.metaexport;

import com.pelnelio.uc.cli.internal.command.CliRoot;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Parent command for exporting specific metadata pieces; on its own it only prints usage.
 */
@CommandLine.Command(name = "export-metadata", description = "Contains additional export commands for specific metadata pieces. On its own, does nothing.", subcommands = UcCliMEPerformance.class)
public final class UcCliMetadataExport implements Callable<Integer> {
    @CommandLine.Mixin
    private BaseOptions cliConfig;

    @CommandLine.ParentCommand
    private CliRoot root;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @Override
    public Integer call() {
        spec.commandLine().usage(spec.commandLine().getOut());
        return 1;
    }

    /**
     * Called by the subcommand after parsing, when the mixin options already hold their values.
     */
    public ICliOutput session() {
        return root.feedback(cliConfig);
    }
}
