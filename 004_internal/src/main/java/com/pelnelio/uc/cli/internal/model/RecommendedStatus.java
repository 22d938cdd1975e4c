/*
 * Builds, for each API of a configuration, the components recommended to provide it and the
 * selected components that recommend them. fromConfigurationParts creates one status per API in
 * the union of both sets. For each selected component it keeps the recommendations whose
 * conditions hold against totalApis and resolves them in the framework; ids that cannot be found
 * are dropped. It then records a recommended-to-sponsor pair under each API the resolved component
 * provides, again under conditions checked against totalApis. The remaining methods read the
 * multimap that holds these pairs.
 */
package com.pelnelio.uc.cli.internal.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Streams;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IRecommendation;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Encapsulating all recommendation data for one API
 */
public class RecommendedStatus
{
  private String api;

  private RecommendedStatus(String api)
  {
    this.api = api;
  }

  public static Collection<RecommendedStatus> fromConfigurationParts(List<IUcComponent> selected, Set<String> totalApis,
                                                                     IUcFramework framework, final Set<String> additionalFailedApis)
  {
    // Duplicates across the two sets collapse, so each API has one status even when it appears in
    // both.
    Map<String, RecommendedStatus> recs = new HashMap<>();
    Streams.concat(totalApis.stream(), additionalFailedApis.stream()).distinct().forEach(a -> {
      recs.put(a, new RecommendedStatus(a));
    });

    for (IUcComponent sel : selected)
    {
      Stream<IUcComponent> recommendedComponents =
          UcApiUtils.satisfyConditionalsRaw(sel.recommendations().stream(), totalApis).map(IRecommendation::uniqueId).
              map(framework::findComponent).filter(Optional::isPresent).map(Optional::get);

      for (IUcComponent rec : StreamUtils.iterableOf(recommendedComponents))
      {
        // Provided APIs with no status in recs are ignored, so only APIs from the two input sets
        // gather recommendations.
        UcApiUtils.satisfyConditionalsRaw(rec.providedApis().map(ApiRule::getProvided), totalApis).map(ApiId::id).forEach((provApi) -> {
          RecommendedStatus recStatus = recs.get(provApi);
          if (recStatus != null)
          {
            recStatus.recommendsAndSponsers.put(rec, sel);
          }
        });
      }
    }

    // The values come from a HashMap, so their order is unspecified; APIs that gained no
    // recommendation are still returned, with isEmpty true.
    return recs.values();
  }



  public List<IUcComponent> recommended()
  {
    // Each recommended component appears once, however many components sponsor it.
    return recommendsAndSponsers.keySet().stream().collect(Collectors.toList());
  }

  public Collection<IUcComponent> sponsers(IUcComponent recommended)
  {
    // A component with no entry gives an empty list rather than null.
    return recommendsAndSponsers.get(recommended).stream().collect(Collectors.toList());
  }

  public boolean isEmpty()
  {
    return recommendsAndSponsers.isEmpty();
  }

  public String api()
  {
    return api;
  }

  public String toString()
  {
    // For example, this prints "Recommendations for uart" followed by one indented "id - sponsor"
    // line for each pair.
    return "Recommendations for "  + api + System.lineSeparator() + recommendsAndSponsers.entries().stream().
        map((entry) -> "  " + entry.getKey().displayableId() + " - " + entry.getValue()).
        collect(Collectors.joining(System.lineSeparator()));
  }

  /**
   * HashMultimap stores a given recommended-and-sponsor pair only once, even if it is recorded
   * under several paths.
   */
  private Multimap<IUcComponent, IUcComponent> recommendsAndSponsers = HashMultimap.create();
}
