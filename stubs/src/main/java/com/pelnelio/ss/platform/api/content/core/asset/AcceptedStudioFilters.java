// Stand-in for the host platform: the project filters the host's content accepts.
package com.pelnelio.ss.platform.api.content.core.asset;

import java.util.Map;
import java.util.Set;

public final class AcceptedStudioFilters {

    private static final AcceptedStudioFilters INSTANCE = new AcceptedStudioFilters();

    private AcceptedStudioFilters() {
    }

    public static AcceptedStudioFilters instance() {
        return INSTANCE;
    }

    /** The host's short table of filter headings and the filters accepted under each. */
    private static final Map<String, Set<String>> ACCEPTED = Map.of(
            "Device Type", Set.of("SoC", "NCP", "RCP", "Host"),
            "MCU", Set.of("32-bit MCU"),
            "Project Difficulty", Set.of("Beginner", "Advanced"),
            "Capability", Set.of("Bluetooth", "Thread", "Zigbee", "Wi-Fi", "Proprietary", "Peripheral"));

    public boolean isAcceptableStudioHeadingAndFilter(String heading, String filter) {
        return ACCEPTED.getOrDefault(heading, Set.of()).contains(filter);
    }
}
