// Stand-in for the host platform: finds .slconf files.
package com.pelnelio.ss.framework.uc.core.api.slt;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SltConfigUtils {
    private SltConfigUtils() {
    }

    /** @return the *.slconf files directly in the folder, sorted; empty when it is not a folder */
    public static List<Path> searchSltIn(Path folder, IUnifiedLogger logger) {
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".slconf") && Files.isRegularFile(p))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.internalWarning("Could not search " + folder + " for .slconf files", e);
            return List.of();
        }
    }
}
