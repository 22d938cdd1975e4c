// Stand-in for the host platform: upgrades a project to the loaded SDK by its upgrade rules (.slcu).
package com.pelnelio.ss.framework.uc.core.api.upgrade;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class ProjectUpgrader {
    private ProjectUpgrader() {
    }

    /** Computes the upgrade into the catalyst and reports each rule's outcome; writes nothing. */
    public static List<UcUpgradeResult> createUpgradedProject(IUcContext context, IUcFramework framework,
            List<IUcSdkExtensionId> extensions, Path configFolder, Path destination, IUpgradeCatalyst catalyst,
            IProjectUpgraderSettings settings, IUnifiedLogger logger) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** Writes the upgraded project (and its config files when asked). */
    public static void commitUpgradedProject(IUcContext context, IUpgradeCatalyst catalyst, Path slcpFile,
            boolean writeConfigs) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
