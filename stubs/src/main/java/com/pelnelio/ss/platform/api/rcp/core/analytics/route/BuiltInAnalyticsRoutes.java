// Stand-in for the host platform: the built-in analytics routes, kept under ~/.uc/cli/analytics.
package com.pelnelio.ss.platform.api.rcp.core.analytics.route;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum BuiltInAnalyticsRoutes implements IAnalyticsRoute {
    PERFORMANCE("performance");

    private final String folderName;

    BuiltInAnalyticsRoutes(String folderName) {
        this.folderName = folderName;
    }

    public static IAnalyticsRoute performance() {
        return PERFORMANCE;
    }

    @Override
    public Path outgoing() {
        return Paths.get(System.getProperty("user.home"), ".uc", "cli", "analytics", folderName);
    }
}
