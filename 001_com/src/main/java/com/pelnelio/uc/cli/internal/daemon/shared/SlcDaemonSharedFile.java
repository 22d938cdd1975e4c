package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * The read-only content of a Java SLC Daemon "Shared File", including the runnning file itself and the location of the
 * version file pointed to by the running file.
 *
 * @see ISlcDaemon
 */
public final class SlcDaemonSharedFile {

  /**
   * The key in the running file mapping to the version file's location. This is just a filename, not an absolute path.
   */
  public static final String PROP_VERSION_FILE = "version_file";

  /** The key in the running file mapping to the process Id of the running file's process. */
  public static final String PROP_PROCESS_ID = "process_id";

  /** The key in the running file mapping to the port number of the running file's process. */
  public static final String PROP_PORT_NUMBER = "port_number";

  /** The port number of the server this is connected to */
  private final int portNumber;

  /** The process Id belonging to the server this is connected to */
  private final long processId;

  /** The shared file's identifier */
  private final Path runningFile;

  /** The server's version file */
  private final Path versionFile;

  /**
   * Whether the file was just created
   */
  private final boolean fileCreated;

  /**
   * Constructor
   *
   * @param portNumber
   *          Port Number running in that particular file
   * @param processId
   *          Process Id that this file represents
   * @param runningFile
   *          Location where the file was read from
   * @param versionFile
   *          Location of the associated version content
   * @param fileCreated
   *          whether the file was just created
   */
  public SlcDaemonSharedFile(int portNumber, long processId, Path runningFile, Path versionFile, boolean fileCreated) {
    this.portNumber = portNumber;
    this.processId = processId;
    this.fileCreated = fileCreated;
    this.runningFile = runningFile;
    this.versionFile = versionFile;
  }

  /**
   * Loads a shared file within a directory for this server.
   *
   * @param daemon
   *          the server this loading is associated with
   * @param ourInfo
   *          DaemonVersionInfo used in the comparison of versions (ignored if null)
   * @param checkVersions
   *          whether the daemon's version should also be checked
   *
   * @return the first usable shared file, or empty if none was found
   * @throws IOException
   *           If the directory cannot be created or read, or a stale file cannot be deleted
   */
  public static Optional<SlcDaemonSharedFile> loadSharedFile(ISlcDaemon daemon, DaemonVersionInfo ourInfo,
                       boolean checkVersions) throws IOException
  {
    final Path parent = daemon.location();
    final String prefix = daemon.filename();

    if (!Files.exists(parent)) {
      Files.createDirectories(parent);
    }

    try (DirectoryStream<Path> directoryStream =
        Files.newDirectoryStream(parent, p -> isARunningFile(p, prefix))) {

      for (Path nextFile : directoryStream) {
        Optional<SlcDaemonSharedFile> possibleFile = readRunningFile(nextFile);
        if (possibleFile.isEmpty()) {
          Files.delete(nextFile);
          continue;
        }
        SlcDaemonSharedFile loadedShared = possibleFile.get();

        Path versionFile = loadedShared.versionFile;
        if (!Files.exists(versionFile)) {
          Files.delete(nextFile);
          continue;
        }

        if ((null != ourInfo) && checkVersions) {

          final DaemonVersionInfo.VersionComparison versionComparison = ourInfo.strictVersionCompare(versionFile);
          switch (versionComparison) {
            case BROKEN -> {
              Files.delete(versionFile);
              Files.delete(nextFile);
            }
            case DIFFERENT -> {
              cleanupIfNeeded(nextFile, versionFile, loadedShared);
            }
            case SAME -> {
              return Optional.of(loadedShared);
            }
            default -> throw new RuntimeException("Missing case statement: " + versionComparison);
          }

        } else {
          return Optional.of(loadedShared);
        }
      }
    }

    return Optional.empty();
  }

  private static boolean isARunningFile(Path p, String prefix) {
    if (Files.isDirectory(p)) {
      return false;
    }
    String name = p.getFileName().toString();
    return name.startsWith(prefix) && !name.endsWith("version");
  }

  private static void cleanupIfNeeded(Path file, Path versionFile, SlcDaemonSharedFile shared)
      throws IOException
  {
    Optional<ProcessHandle> phandle = ProcessHandle.of(shared.processId());
    if (phandle.isEmpty()) {
      Files.delete(file);
      Files.delete(versionFile);
    }
  }

  /**
   * Parse the specified file assuming that it is a Java Daemon's ".running" file. This expects the file to contain
   * properties for the process id, the port number and the version file name.
   *
   * If the file does not include proper contents, or it includes invalid values, this will be empty.
   *
   * @param sharedFile
   *          the file that should be read and parsed
   * @return a new SlcDaemonSharedFile if and only if the sharedFile can be properly loaded
   */
  public static Optional<SlcDaemonSharedFile> readRunningFile(Path sharedFile)
  {
    if (!Files.isRegularFile(sharedFile)) {
      return Optional.empty();
    }

    long readPid;
    int readPort;
    String readVersionFile;
    try {
      final Properties readProps = FileUtils.readProperties(sharedFile.toFile());
      if (!readProps.containsKey(PROP_PROCESS_ID)
          || !readProps.containsKey(PROP_PORT_NUMBER) || !readProps.containsKey(PROP_VERSION_FILE))
      {
        return Optional.empty();
      }

      readPid = Long.parseLong(readProps.getProperty(PROP_PROCESS_ID));
      readPort = Integer.parseInt(readProps.getProperty(PROP_PORT_NUMBER));
      readVersionFile = readProps.getProperty(PROP_VERSION_FILE);
    } catch (final NumberFormatException | IOException e) {
      Log.info("Issue interpreting shared file " + sharedFile + " due to " + e.getMessage(), e);
      return Optional.empty();
    }

    if (TextUtils.isEmpty(readVersionFile)) {
      return Optional.empty();
    }

    final Path versionFile = sharedFile.getParent().resolve(readVersionFile);

    return Optional.of(new SlcDaemonSharedFile(readPort, readPid, sharedFile, versionFile, false));
  }

  public void delete() throws IOException {
    cleanupIfNeeded(runningFile, versionFile, this);
  }

  /** @return the port number read from this file content */
  public int portNumber() {
    return portNumber;
  }

  /** @return the process Id read from this file content */
  public long processId() {
    return processId;
  }

  /** @return the absolute Path location for the version file */
  public Path versionFile() {
    return versionFile;
  }

  /** @return the path of the running file this instance represents */
  public Path runningFile() {
    return this.runningFile;
  }


  /** @return true if and only if this class actually created the file this is loading */
  public boolean newlyCreated() {
    return fileCreated;
  }

}
