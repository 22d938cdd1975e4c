/*
 * Pairs a found component with its extension id, null when found outside an extension.
 */
package com.pelnelio.uc.cli.internal.command.util;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

public record FoundComponent(IUcComponent component, IUcSdkExtensionId extId) {
}
