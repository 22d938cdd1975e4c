// Stand-in for the host platform: an instance name recommended for a component, and who recommends it.
package com.pelnelio.ss.framework.uc.core.api.comp;

public record RecommendedInstance(String instanceName, IUcComponent recommender) {
}
