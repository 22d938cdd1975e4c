/*
 * Looks up components for CLI commands, preferring a chosen SDK extension. findComponent asks the
 * mixin for an extension; if one is found and knows the unmangled name, the result carries that
 * extension's id, otherwise the search falls back to the project's framework, or the SDK's when
 * project is null. translateExtensionId parses a combined extension string and prints the parse
 * error instead of throwing.
 */
package com.pelnelio.uc.cli.internal.command.util;

import com.pelnelio.ss.framework.uc.api.sdk.IUcSdk;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.uc.cli.internal.command.mixin.CliExtensionMixin;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.util.Optional;

public final class UcCliUtils {

    public static Optional<FoundComponent> findComponent(
            String componentName,
            CliExtensionMixin mixin,
            IUcSdk sdk,
            IUcProject project,
            ICliOutput feedback
    ) {
        Optional<IUcAdditionalFramework> ifExtension = mixin.findExtension(feedback, sdk.framework());
        // Optional.or runs the fallback both when no extension was chosen and when the chosen one
        // lacks the component.
        return ifExtension
                .flatMap(ext -> findByExtension(componentName, ext, sdk, feedback))
                .or(() -> findBySdk(componentName, sdk, project));
    }

    /**
     * Finds the corresponding extId based on the passed in String.
     * @param extId extension id string.
     * @param feedback to print error.
     */
    public static Optional<UcSdkReference> translateExtensionId(String extId, ICliOutput feedback) {
        // Result.map takes one function for success and one for failure; both return an Optional,
        // so callers only test presence.
        return UcSdkReference.fromCombinedString(extId).map(Optional::of,
                err -> {
                    feedback.err().println(err);
                    return Optional.empty();
                });
    }

    private static Optional<FoundComponent> findBySdk(String componentName, IUcSdk sdk, IUcProject project) {
        // With no project the SDK's framework is searched; either way the result has a null
        // extension id.
        IUcFramework framework = project != null ? project.ucFramework() : sdk.framework();
        return framework
                .findComponent(componentName)
                .map(comp -> new FoundComponent(comp, null));
    }

    private static Optional<FoundComponent> findByExtension(
            String componentName,
            IUcAdditionalFramework sdkExtension,
            IUcSdk sdk,
            ICliOutput feedback
    ) {
        return sdkExtension
                .findByUnmangledId(componentName)
                .map(comp -> new FoundComponent(comp, sdkExtension.extensionId()));
    }

}
