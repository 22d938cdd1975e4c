// Stand-in for the host platform: the plain IRecommendation, an entry under `recommends` in a .slcc.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** recommendedId as written, from the extension named by from (if any), with the instance names to use. */
public record UcRecommendation(String recommendedId, Optional<String> from, Collection<String> recommendedInstances)
        implements IRecommendation {

    public UcRecommendation {
        recommendedInstances = List.copyOf(recommendedInstances);
    }

    @Override
    public String uniqueId() {
        return from.map(ext -> UcAdditionalFrameworkUtils.mangleIdIfNeeded(recommendedId, ImmutableSdkExtensionSoftReference.make(ext)))
                .orElse(recommendedId);
    }

    @Override
    public String toString() {
        return ApiPartaker.calculateDisplayableId(recommendedId, from)
                + (recommendedInstances.isEmpty() ? "" : " " + recommendedInstances);
    }
}
