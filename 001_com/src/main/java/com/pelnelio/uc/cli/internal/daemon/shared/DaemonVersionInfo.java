package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This represents the version strings for the launcher script as well as the
 * CLI server. A running CLI server is only reused when its version data is
 * identical to ours. The exception is for dev testing mode, where versions
 * will not be enforced.
 */
public class DaemonVersionInfo {

  /**
   * Enum describing the results of comparing two "versions" of the daemon
   */
  public enum VersionComparison {

    /** The two versions are identical */
    SAME,
    /** The two versions are not identical */
    DIFFERENT,
    /**
     * Something went wrong with comparing -- the other version file could not be read
     */
    BROKEN;
  }

  /** Mapping of the version file properties to their values. */
  private final Map<String, String> versionInfo;

  /**
   * @param versionFile
   *          version file to be loaded by the new instance
   * @return a new DaemonVersionInfo, or null if the version file could not be read
   * @throws IllegalArgumentException
   *           if the version file does not exist
   */
  public static DaemonVersionInfo create(Path versionFile) {
    Map<String, String> versionData = loadFromFile(versionFile);
    if (null == versionData) {
      return null;
    }
    return new DaemonVersionInfo(versionData);
  }

  /**
   * Constructor
   *
   * @param versionInfo
   *          mapping of the version properties to their values
   */
  protected DaemonVersionInfo(Map<String, String> versionInfo)
  {
    this.versionInfo = versionInfo;
  }

  private static Map<String,String> loadFromFile(Path versionFile) {
    if (!Files.exists(versionFile)) {
      throw new IllegalArgumentException(
          "Version file: " + versionFile + " does not exist -- cannot compare.");
    }

    Map<?, ?> versionPlugins;
    try {
      versionPlugins = FileUtils.readProperties(versionFile.toFile());
    } catch (IOException e) {
      Log.warning("Issue comparing a version file: " + versionFile);
      return null;
    }

    return convertMap(versionPlugins);
  }

  // Converts keys and values of an untyped map to their string forms.
  protected static Map<String, String> convertMap(Map<?, ?> map) {
    return map.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
  }

  /**
   * @return the version properties as "key=value" lines, sorted by key
   */
  public String versionContent() {
    return versionInfo.entrySet().stream()
      .sorted( (e1, e2) -> e1.getKey().compareTo(e2.getKey()))
      .map( e -> e.getKey() + "=" + e.getValue() )
      .collect(Collectors.joining(System.lineSeparator()));
  }

  /**
   * Compare this DaemonVersionInfo with the one found in another location.
   *
   * @param versionFile
   *          the location of a version file to be used for comparison
   * @return the results of the version comparison
   */
  public VersionComparison strictVersionCompare(Path versionFile) {
    DaemonVersionInfo theirInfo = DaemonVersionInfo.create(versionFile);

    if (null == theirInfo) {
      return VersionComparison.BROKEN;
    }

    return this.versionInfo.equals(theirInfo.versionInfo) ? VersionComparison.SAME : VersionComparison.DIFFERENT;
  }

}
