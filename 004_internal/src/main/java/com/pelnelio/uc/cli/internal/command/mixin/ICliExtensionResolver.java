/*
 * Contract that turns an extension option into a path, given the loaded UC SDK and command output.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Path;

public sealed interface ICliExtensionResolver permits CliExtensionMixin, CliExtensionLocation {
    public Path resolverPath(IUcSdk ucSdk, ICliOutput feedback);
}
