/*
 * Maps a thrown UcException to its own exit code for picocli; any other throwable yields -1.
 */
package com.pelnelio.uc.cli.internal.command.exception;

import com.pelnelio.ss.framework.uc.core.api.exception.UcException;

import picocli.CommandLine;

public enum CliExceptionMapper implements CommandLine.IExitCodeExceptionMapper {
    INSTANCE;

    @Override
    public int getExitCode(Throwable t) {
        if (t instanceof UcException) return ((UcException) t).exitCode();
        return -1;
    }
}
