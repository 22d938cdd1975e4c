// Stand-in for the host platform: a component that another component recommends, with instance names.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.Collection;
import java.util.Optional;

public interface IRecommendation {

    /** The recommended id, mangled with its extension when it has one. */
    String uniqueId();

    String recommendedId();

    /** The SDK extension the recommended component comes from. */
    Optional<String> from();

    Collection<String> recommendedInstances();
}
