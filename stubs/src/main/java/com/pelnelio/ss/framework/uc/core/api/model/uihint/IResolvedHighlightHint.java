// Stand-in for the host platform: the files a project asks to show after generation.
package com.pelnelio.ss.framework.uc.core.api.model.uihint;

import java.util.Collection;
import java.util.Optional;

public interface IResolvedHighlightHint {
    Optional<String> focus();

    Collection<String> highlighted();
}
