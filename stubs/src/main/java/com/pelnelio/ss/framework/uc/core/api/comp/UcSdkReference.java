// Stand-in for the host platform: an SDK or SDK extension reference "name:version", equal on both.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

public record UcSdkReference(String name, SdkSemanticVersion version) implements IUcSdkReference, IUcSdkExtensionId {

    public static UcSdkReference createWithSemver(String name, SdkSemanticVersion version) {
        return new UcSdkReference(name, version);
    }

    /** Reads "name:version"; the error is a message for the user. */
    public static Result<UcSdkReference, String> fromCombinedString(String combined) {
        int colon = combined == null ? -1 : combined.lastIndexOf(':');
        if (colon <= 0 || colon == combined.length() - 1) {
            return Result.err("'" + combined + "' is not of the form id:version");
        }
        String name = combined.substring(0, colon).trim();
        return SdkSemanticVersion.createIf(combined.substring(colon + 1)).mapResult(v -> new UcSdkReference(name, v));
    }

    @Override
    public String toString() {
        return name + ":" + version;
    }
}
