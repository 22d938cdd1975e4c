// Stand-in for the host platform: toolchain locations given for one session (id to folder).
package com.pelnelio.ss.framework.uc.core.api.project.state;

import java.nio.file.Path;
import java.util.Map;

public interface ISessionToolchains {
    Map<String, Path> toolchainLocations();

    static ISessionToolchains toolchainLocationsResolved(Map<String, Path> locations) {
        Map<String, Path> copy = Map.copyOf(locations);
        return () -> copy;
    }
}
