// Stand-in for the host platform: finds the extension folders of an SDK (extension/<dir> holding a .slce).
package com.pelnelio.ss.framework.uc.internal.api.sdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UcSdkProtocolDetector {
    private UcSdkProtocolDetector() {
    }

    /** The folders under sdkInstallPath/extension that hold a .slce file; empty when there is no such folder. */
    public static Stream<Path> getSdkExtensionPaths(Path sdkInstallPath) throws IOException {
        Path extensions = sdkInstallPath.resolve("extension");
        if (!Files.isDirectory(extensions)) {
            return Stream.empty();
        }
        List<Path> found;
        try (Stream<Path> dirs = Files.list(extensions)) {
            found = dirs.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        List<Path> withSlce = new ArrayList<>();
        for (Path dir : found) {
            try (Stream<Path> files = Files.list(dir)) {
                if (files.anyMatch(f -> f.getFileName().toString().endsWith(".slce") && Files.isRegularFile(f))) {
                    withSlce.add(dir);
                }
            }
        }
        return withSlce.stream();
    }
}
