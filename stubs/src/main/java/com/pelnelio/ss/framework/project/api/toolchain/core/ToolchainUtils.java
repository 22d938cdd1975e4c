// Stand-in for the host platform: registers toolchain locations for the exporter, kept in ~/.uc/cli/toolchains.properties.
package com.pelnelio.ss.framework.project.api.toolchain.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class ToolchainUtils {
    private ToolchainUtils() {
    }

    private static Path storage() {
        return Paths.get(System.getProperty("user.home"), ".uc", "cli", "toolchains.properties");
    }

    /** The registered toolchain locations by id; empty when none is registered. */
    public static synchronized Map<String, Path> registeredToolchains() {
        Path file = storage();
        Map<String, Path> locations = new TreeMap<>();
        if (Files.isRegularFile(file)) {
            Properties toolchains = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                toolchains.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the toolchains of " + file, e);
            }
            toolchains.stringPropertyNames().forEach(id -> locations.put(id, Paths.get(toolchains.getProperty(id))));
        }
        return locations;
    }

    /** Keeps location as the toolchain of that id (e.g. "gcc"), replacing an earlier one. */
    public static synchronized void registerCliToolchain(String id, String location) {
        Path file = storage();
        Properties toolchains = new Properties();
        try {
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    toolchains.load(in);
                }
            }
            toolchains.setProperty(id, location);
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                toolchains.store(out, "CLI toolchain locations");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not register the " + id + " toolchain in " + file, e);
        }
    }
}
