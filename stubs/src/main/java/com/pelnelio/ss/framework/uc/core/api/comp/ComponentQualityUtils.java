// Stand-in for the host platform: which component qualities a metadata file may name.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.EnumSet;
import java.util.Set;

public final class ComponentQualityUtils {

    private ComponentQualityUtils() {
    }

    /** Every quality but UNKNOWN; the stand-in knows no spec version that changes the set. */
    public static Set<ComponentQuality> getAllQualitiesFor(int specVersion) {
        return EnumSet.complementOf(EnumSet.of(ComponentQuality.UNKNOWN));
    }
}
