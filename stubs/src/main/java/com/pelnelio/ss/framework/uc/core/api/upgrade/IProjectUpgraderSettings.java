// Stand-in for the host platform: settings for upgrading a project.
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.pelnelio.java.utils.SdkSemanticVersion;

import java.util.Optional;

public interface IProjectUpgraderSettings {
    /** @return the SDK version to upgrade from, when given instead of the project's own */
    Optional<SdkSemanticVersion> explicitSdkVersion();

    static ProjectUpgraderSettingsBuilder builder() {
        return new ProjectUpgraderSettingsBuilder();
    }
}
