/*
 * Message-only error for a missing workspace, with exit code -5; the no-argument form supplies the
 * default hint and the other takes the caller's own text.
 */
package com.pelnelio.uc.cli.internal.command.exception;

public class WorkspaceRequiredException extends CliMessageOnlyException {
    private static final long serialVersionUID = -7062423969049125020L;

    public WorkspaceRequiredException() {
        this("No Workspace: use -w/--workspace to specify a workspace, or include the workspace "
            + "as a positional parameter.");
    }

    public WorkspaceRequiredException(String message) {
        super(message, -5);
    }
}
