/*
 * Message-only error raised when no project was given: it is printed without a stack trace and
 * maps to exit code -3.
 */
package com.pelnelio.uc.cli.internal.command.exception;

public class ProjectRequiredException extends CliMessageOnlyException {
    private static final long serialVersionUID = 6756611350379622161L;
    
    public ProjectRequiredException() {
        super("No Project: use -p to specify a project, or include the project "
            + "as a positional parameter." , -3);
    }

}
