// Stand-in for the host platform: project filter paths (heading, filter, ...).
package com.pelnelio.ss.platform.api.content.core.asset;

import java.util.List;

public final class StudioFiltersUtilities {

    private StudioFiltersUtilities() {
    }

    /** The segments of a filter path "heading|filter|...": heading, filter, and any deeper ones. */
    public static List<String> splitFilterPath(String filterPath) {
        return List.of(filterPath.split("\\|", -1));
    }
}
