package com.pelnelio.uc.cli.internal.command.mixin;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Path;
import java.util.Optional;

import picocli.CommandLine;

/**
 * Retrieves the location of an extension against which to do a lookup. If the option is not provided, this simply
 * returns the location of the sdk provided to the resolver.
 *
 */
public final class CliExtensionLocation implements ICliExtensionResolver {
    @CommandLine.Option(names = { "-ext", "--extension-path" }, description = "Path to an extension that this component comes from. Omitted if the component does not live in an extension, otherwise this should be the path to extension folder. When provided, validation will resolve component paths rooted at this location instead of the SDK itself.")
    private String extensionPath;
    
    /**
     * Empty when the option is absent.
     */
    public Optional<String> extensionPath() {
        return Optional.ofNullable(extensionPath);
    }
    
    @Override
    public Path resolverPath(IUcSdk sdk, ICliOutput feedback) {
        // sdk.framework() is evaluated even when an extension path is given, so sdk must never be
        // null here.
        return extensionPath().map(feedback::resolve).orElse(sdk.framework().directory().toPath());
    }
}
