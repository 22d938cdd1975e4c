package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.HostUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Contains the file extension and file paths for something using the SLC Daemon.
 *
 * @see SlcDaemonSharedFile
 */
public interface ISlcDaemon {

  /**
   * @return shared name of the running file, should not contain any spaces or special symbols.
   */
  String daemonName();

  /** @return location of where the running file is located, under the user directory. */
  default Path location() {
    return location(HostUtils.userHomeFile().toPath());
  }

  /** @return location of where the running file is located, relative to the parent directory. */
  default Path location(Path rootDir) {
    return rootDir.resolve(".uc/cli");
  }

  /**
   * @return a unique file path for this Daemon type
   * @throws IOException
   */
  default Path newFile() throws IOException {
    return newFile(location());
  }

  /**
   * @param destination
   *          folder to be used for running file determination
   * @return a unique file path for this Daemon type in the specified location
   * @throws IOException
   */
  default Path newFile(Path destination) throws IOException {
    String fileName = newFilename(destination);
    return destination.resolve(fileName);
  }

  /**
   * @param destination
   *          location where the filename should be given
   * @return a unique filename for this Daemon type relative to the destination
   * @throws IOException
   */
  default String newFilename(Path destination) throws IOException {
    String rawFilename = filename();
    String calculatedFilename = rawFilename;
    if (Files.isDirectory(destination)) {
      Path expectedDest = destination.resolve(rawFilename);
      long counter = 0;
      while (Files.exists(expectedDest)) {
        calculatedFilename = rawFilename + counter;
        expectedDest = destination.resolve(calculatedFilename);
        counter++;
      }
    }

    return calculatedFilename;
  }

  /** @return a filename for this Daemon type */
  default String filename() {
    return daemonName() + ".running";
  }

}
