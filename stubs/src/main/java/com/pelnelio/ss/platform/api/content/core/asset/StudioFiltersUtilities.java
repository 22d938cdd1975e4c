// Stand-in for the host platform: project filter paths (heading, filter, ...).
package com.pelnelio.ss.platform.api.content.core.asset;

import java.util.List;

public final class StudioFiltersUtilities {

    private StudioFiltersUtilities() {
    }

    /** The segments of a filter path: heading, filter, and any deeper ones. */
    public static List<String> splitFilterPath(String filterPath) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
