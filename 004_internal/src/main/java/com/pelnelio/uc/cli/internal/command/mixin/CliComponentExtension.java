/*
 * Option mixin holding an extension id and version as one string separated by a colon, such as
 * petals:1.5.2.
 */
package com.pelnelio.uc.cli.internal.command.mixin;

import java.util.Optional;

import picocli.CommandLine;

public class CliComponentExtension {
    @CommandLine.Option(names = { "-ext",
        "--extension-id" }, description = "If supplied, modifies the passed id to refer to the given extension id and version, as opposed to an id from the main sdk. The id and version must be separated by a ':'. For example a component of id 'arc' in extension 'petals' at version 1.5.2 would use this option as such: \"petals:1.5.2\". Note that an extension must be trusted first, or it will not load and its components will not be detectable.")
    String extensionId;

    /**
     * Empty when the option was not given.
     */
    public Optional<String> extensionId() {
        return Optional.ofNullable(extensionId);
    }
}
