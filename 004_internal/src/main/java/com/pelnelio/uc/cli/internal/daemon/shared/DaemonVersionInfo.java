package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Version information of a daemon: a map of plugin ids to their versions.
 */
public class DaemonVersionInfo {

    /**
     * Indicates the relationship between two versions of the tool.
     */
    public static enum VersionComparison {
        SAME, DIFFERENT, BROKEN
    }

    /**
     * Create a DaemonVersionInfo from an existing {@link DaemonVersionInfo#versionContent()} output.
     *
     * @param versionFile the properties file to read
     * @return the version information, or null if the file could not be read or is empty
     */
    public static DaemonVersionInfo create(final Path versionFile) {
        // A missing file makes loadFromFile throw IllegalArgumentException instead of returning
        // null.
        final Map<String, String> versionData = loadFromFile(versionFile);
        // An empty file is treated like an unreadable one, so the caller sees null.
        if (versionData != null && !versionData.isEmpty()) {
            return new DaemonVersionInfo(versionData);
        } else {
            // Either the file could not be read or it holds no data
            return null;
        }
    }

    /**
     * Protected constructor since we want to constrain how these get created (process).
     *
     * @param versionInfo plugin id to version
     */
    protected DaemonVersionInfo(final Map<String,String> versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Loads the plugin versions stored in a version file.
     *
     * @param versionFile the properties file to read
     * @return the plugin versions, or null if the file could not be read
     */
    private static Map<String, String> loadFromFile(final Path versionFile) {
        if (! Files.exists(versionFile)) {
            throw new IllegalArgumentException("Version file: " + versionFile + " does not exist -- cannot compare.");
        }

        final Map<?, ?> versionPlugins;
        try {
            // Read errors are only logged; the null result becomes BROKEN in strictVersionCompare.
            versionPlugins = FileUtils.readProperties(versionFile.toFile());
        } catch (final IOException ex) {
            Log.warning("Issue comparing a version file: " + versionFile);
            return null;
        }

        return convertMap(versionPlugins);
    }

    protected static Map<String,String> convertMap(final Map<?, ?> map) {
        // Collectors.toMap throws IllegalStateException if two keys have the same string form.
        return map.entrySet().stream()
            .collect(Collectors.toMap(
                e -> e.getKey().toString(),
                e -> e.getValue().toString()
            ));
    }

    /**
     * Used by other applications to be able to compare between versions to see if they should be overwritten or not.
     *
     * @return the versions as sorted "id=version" lines
     */
    public String versionContent() {
        // Entries are sorted by key so that the same map always gives the same text. For example,
        // {b=2, a=1} gives "a=1" and "b=2" on separate lines, with no trailing separator.
        return versionInfo.entrySet().stream()
                .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * A strict comparison will give you the "any difference means theyre not compatible" comparison, it *will* catch a case where someone remove plugins
     * or where the version numbers only display out to 2 is and there's an important 3rd in play.
     *
     * @param versionFile the version file to compare against
     * @return the result of the comparison
     */
    public VersionComparison strictVersionCompare(final Path versionFile) {
        // A missing file throws from here rather than giving BROKEN.
        final DaemonVersionInfo theirInfo = create(versionFile);

        if (theirInfo == null) {
            return VersionComparison.BROKEN;
        }else {
            // Map equality is exact, so an added or removed plugin, or "1.0.0" against "1.0.1",
            // gives DIFFERENT.
            return (versionInfo.equals(theirInfo.versionInfo)) ? VersionComparison.SAME : VersionComparison.DIFFERENT;
        }
    }

    /**
     * Represents the versions in a string-version directory:
     *
     * "plugin id" -> "highest version in the application"
     */
    private final Map<String, String> versionInfo;

}
