/*
 * Captures whether SLT is enabled on the SDK mixin and, only when it is, the extension locations
 * it calculates; when disabled the location list is null rather than empty.
 */
package com.pelnelio.uc.cli.internal.command.model;

import com.google.common.collect.ImmutableList;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Path;

public record SltSdkFeatures(boolean sltEnabled, ImmutableList<Path> calculatedExtensionLocations) {
    public static SltSdkFeatures fromMixin(CliSdk mixin, ICliOutput feedback) {
        return new SltSdkFeatures(mixin.isSltEnabled(), mixin.isSltEnabled() ? mixin.calculatedExtensionLocations(feedback) : null);
    }
}
