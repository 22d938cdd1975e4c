// Stand-in for the host platform: builds the settings for upgrading a project.
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.pelnelio.java.utils.SdkSemanticVersion;

import java.util.Optional;

public final class ProjectUpgraderSettingsBuilder {
    private SdkSemanticVersion explicitSdkVersion;

    ProjectUpgraderSettingsBuilder() {
    }

    public ProjectUpgraderSettingsBuilder setExplicitSdkVersion(SdkSemanticVersion version) {
        this.explicitSdkVersion = version;
        return this;
    }

    public IProjectUpgraderSettings build() {
        Optional<SdkSemanticVersion> version = Optional.ofNullable(explicitSdkVersion);
        return () -> version;
    }
}
