/*
 * Reads a hidden command-line chunk size and, when apply() is called and the option was given,
 * passes it to the global signing optimisation settings; otherwise those settings are left
 * untouched.
 */
package com.pelnelio.uc.cli.internal.command.mixin.security;

import com.pelnelio.ss.platform.api.security.core.OptimisationSettings;

import picocli.CommandLine;

public class CliInternalSignOptimisation {

    @CommandLine.Option(names = {"--add-to-signature-in-chunks"}, description = "Internal option only -- do not use unless instructed. Changes optimisation levels for secure signing.", hidden = true)
    private Integer chunkSize;

    public boolean hasChunkSize() { if (chunkSize != null) { return true; } return false; }
    /**
     * Returns -1 when the option was not given.
     */
    public int chunkSize() { return chunkSize != null ? chunkSize : -1; }

    public void apply() {
        if (hasChunkSize()) {
            OptimisationSettings.usePartionedSignatureUpdate(chunkSize());
        }
    }
}
