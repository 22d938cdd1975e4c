// Stand-in for the host platform: runs SDK-wide checks on a framework.
package com.pelnelio.ss.framework.uc.core.api.validate.sdk;

import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.UcExtensionFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.UcMetadata;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

public final class UcSdkValidationUtils {
    private UcSdkValidationUtils() {
    }

    /**
     * Over the framework's components: an API required that none provides (nor, for an extension, its SDK), an API provided that none requires (one
     * issue per API, affecting its requirers or providers), and components without an SBOM licence
     * ({@code metadata: {sbom: {license}}}).
     */
    public static SdkValidationResult validateSdk(IUcFrameworkCommon framework, Set<ValidationType> types,
            IUnifiedLogger logger) {
        List<IUcComponent> components = framework.allComponents().toList();
        // An extension's requirements may be met by the SDK it is bundled with.
        List<IUcComponent> sdkComponents = framework instanceof UcExtensionFramework extension
                ? extension.parent().map(sdk -> sdk.allComponents().toList()).orElse(List.of()) : List.of();
        Map<String, Set<String>> providers = byApi(components, IUcComponent::providedApis);
        Set<String> providedBySdk = byApi(sdkComponents, IUcComponent::providedApis).keySet();
        Map<String, Set<String>> requirers = byApi(components, IUcComponent::requiredApis);
        Map<ValidationType, List<SdkValidationIssue>> issues = new EnumMap<>(ValidationType.class);
        for (ValidationType type : types) {
            List<SdkValidationIssue> found = new ArrayList<>();
            switch (type) {
                case REQUIRES_WITH_NO_PROVIDES -> requirers.forEach((api, who) -> {
                    if (!providers.containsKey(api) && !providedBySdk.contains(api)) {
                        found.add(new SdkValidationIssue(api, "API " + api + " is required but no component provides it", List.copyOf(who)));
                    }
                });
                case PROVIDES_WITH_NO_REQUIRES -> providers.forEach((api, who) -> {
                    if (!requirers.containsKey(api)) {
                        found.add(new SdkValidationIssue(api, "API " + api + " is provided but no component requires it", List.copyOf(who)));
                    }
                });
                case SBOM_METADATA -> found.addAll(SbomComponentValidation.validate(components).isssuesForType(type));
            }
            issues.put(type, found);
        }
        return new SdkValidationResult(issues);
    }

    /** Each API, sorted, with the ids of the components that have a rule on it. */
    private static Map<String, Set<String>> byApi(List<IUcComponent> components, Function<IUcComponent, Stream<ApiRule>> rules) {
        Map<String, Set<String>> byApi = new TreeMap<>();
        components.forEach(c -> rules.apply(c).forEach(rule -> byApi.computeIfAbsent(rule.getApi().id(), api -> new TreeSet<>()).add(c.id())));
        return byApi;
    }
}
