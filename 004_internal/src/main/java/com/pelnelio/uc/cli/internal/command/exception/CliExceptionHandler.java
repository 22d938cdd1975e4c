package com.pelnelio.uc.cli.internal.command.exception;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.PrintStream;

import picocli.CommandLine;

/**
 * Generic exception handler for picocli command line. Ensures all error printing goes through feedback, and
 * ensures unexpected exceptions are logged before the exit code is returned.
 */
public final class CliExceptionHandler implements CommandLine.IExecutionExceptionHandler {
    private final ICliOutput feedback;

    public CliExceptionHandler(ICliOutput feedback) {
        this.feedback = feedback;
    }

    @Override
    public int handleExecutionException(Exception except, CommandLine cmd, CommandLine.ParseResult parseResult) throws Exception {
        PrintStream err = feedback.err();
        // Message-only exceptions are expected user errors, so only their message is printed.
        // Every other exception also gets a generic notice and a logged stack trace.
        if (except instanceof CliMessageOnlyException) {
            err.println(except.getMessage());
        } else {
            err.println("An unexpected error occurred executing a command line operation. Please see logs for stack trace.");
            err.println("Error: " + except.getMessage());
            feedback.unifiedLogger().internalError("Command line exception " + except.getMessage(), except);
        }

        // The exit code comes from the mapper registered on the command line, not from this
        // handler.
        return cmd.getExitCodeExceptionMapper().getExitCode(except);
    }
}
