package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;

import java.io.OutputStream;
import java.io.PrintWriter;

import picocli.CommandLine;

public class UcCliStateSetup implements Runnable {

    @CommandLine.Mixin
    BaseOptions cliConfig;

    /**
     * Parses the arguments early only to set verbosity. Unknown arguments are allowed and any
     * failure is swallowed, so the real command parse still runs.
     */
    public static void setupInitialState(String[] args) {
        try {
            CommandLine cmd = new CommandLine(new UcCliStateSetup());
            cmd.setUnmatchedArgumentsAllowed(true);
            // The real parse prints help and errors; this early one stays quiet.
            cmd.setOut(new PrintWriter(OutputStream.nullOutputStream()));
            cmd.setErr(new PrintWriter(OutputStream.nullOutputStream()));
            cmd.execute(args);
        } catch (Throwable t) {
            // don't care, just setup state
        }
    }

    @Override
    public void run() {
        cliConfig.setupVerbosity();
    }

}
