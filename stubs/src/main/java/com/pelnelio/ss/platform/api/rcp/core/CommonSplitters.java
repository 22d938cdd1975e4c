// Stand-in for the host platform: shared Guava splitters.
package com.pelnelio.ss.platform.api.rcp.core;

import com.google.common.base.Splitter;

public final class CommonSplitters {

    private CommonSplitters() {
    }

    /** Splits on ',', trims, drops empty parts. */
    public static final Splitter CSV = Splitter.on(',').trimResults().omitEmptyStrings();

    /** Splits on ':', trims, drops empty parts. */
    public static final Splitter COLON = Splitter.on(':').trimResults().omitEmptyStrings();
}
