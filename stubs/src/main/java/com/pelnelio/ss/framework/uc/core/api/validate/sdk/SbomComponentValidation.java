// Stand-in for the host platform: checks that components carry the metadata an SBOM needs.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.UcMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class SbomComponentValidation {
    private SbomComponentValidation() {
    }

    /** One issue naming the components without an SBOM licence ({@code metadata: {sbom: {license}}}), if any. */
    public static SdkValidationResult validate(Collection<IUcComponent> components) {
        List<String> unlicensed = components.stream().filter(c -> !hasSbomLicense(c)).map(IUcComponent::id).sorted().toList();
        return new SdkValidationResult(Map.of(ValidationType.SBOM_METADATA, unlicensed.isEmpty() ? List.of()
                : List.of(new SdkValidationIssue("sbom license", "Components have no SBOM license (metadata: sbom: license)", unlicensed))));
    }

    private static boolean hasSbomLicense(IUcComponent component) {
        return component.metadata().filter(UcMetadata.class::isInstance).map(meta -> ((UcMetadata) meta).raw().get("sbom"))
                .filter(sbom -> sbom instanceof Map<?, ?> map && map.get("license") != null).isPresent();
    }
}
