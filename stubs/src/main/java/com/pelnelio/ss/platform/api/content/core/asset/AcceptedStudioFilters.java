// Stand-in for the host platform: the project filters the host's content accepts.
package com.pelnelio.ss.platform.api.content.core.asset;

public final class AcceptedStudioFilters {

    private static final AcceptedStudioFilters INSTANCE = new AcceptedStudioFilters();

    private AcceptedStudioFilters() {
    }

    public static AcceptedStudioFilters instance() {
        return INSTANCE;
    }

    public boolean isAcceptableStudioHeadingAndFilter(String heading, String filter) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
