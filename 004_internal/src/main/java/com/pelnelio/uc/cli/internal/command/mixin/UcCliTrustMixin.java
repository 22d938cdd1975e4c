/*
 * Picocli options for SDK trust and disavow commands: a development-trust flag plus the extension
 * options pulled in through CliExtensionMixin, with accessors that pass the extension values
 * through.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

public class UcCliTrustMixin {
    public UcCliTrustMixin() {
    }

    @Option(
        names = {"--development-trust"}, description = {
            "Apply this trust/disavow operation to an sdk by its installation path alone -- the id or version may "
                    + "change without affecting it's trusted status within SLC or Simplicity Studio."
        }
    )
    private boolean devTrust;

    @Mixin
    private CliExtensionMixin extensions;

    public boolean devTrust() {
        return devTrust;
    }

    public String extensionId() {
        return extensions.extensionId();
    }

    public String extensionPath() {
        // An absent extension path is turned into null.
        return extensions.extensionPath().orElse(null);
    }
}
