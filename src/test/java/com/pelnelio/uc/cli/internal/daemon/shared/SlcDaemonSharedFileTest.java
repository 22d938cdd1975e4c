/*
 * Checks how running files in a daemon's folder are read and pruned.
 * SlcDaemonSharedFile.loadSharedFile deletes files that lack keys or whose version file is
 * missing, and it returns the file of a live process. A daemon of another version is skipped or
 * accepted depending on its boolean argument, and newFile picks the first unused numbered name.
 * The daemon's folder lives under the JUnit temp folder.
 */
package com.pelnelio.uc.cli.internal.daemon.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlcDaemonSharedFileTest {

  @TempDir
  Path home;

  /**
   * location(home) puts the daemon's folder under the temp home, which both loadSharedFile and
   * newFile then use.
   */
  private final ISlcDaemon daemon = new ISlcDaemon() {
    @Override
    public String daemonName() {
      return "testdaemon";
    }

    @Override
    public Path location() {
      return location(home);
    }
  };

  private Path runningFile(String name, String content) throws Exception {
    Path dir = daemon.location();
    Files.createDirectories(dir);
    return Files.writeString(dir.resolve(name), content);
  }

  @Test
  void brokenFilesAreDeletedAndTheSameVersionIsUsed() throws Exception {
    // Only a process id, with no port or version file: this file is deleted.
    Path broken = runningFile("testdaemon.running", "process_id=12\n");
    // All keys present but the version file it names does not exist: also deleted.
    Path noVersion = runningFile("testdaemon.running0", "process_id=12\nport_number=1\nversion_file=missing.version\n");
    // The test JVM's own pid keeps this process alive, and its version file holds the same
    // contents as ours.
    Path good = runningFile("testdaemon.running1",
        "process_id=" + ProcessHandle.current().pid() + "\nport_number=4321\nversion_file=testdaemon.running1.version\n");
    runningFile("testdaemon.running1.version", "com.pelnelio.a=1.0.0\n");
    Path ours = runningFile("ours.version", "com.pelnelio.a=1.0.0\n");

    // With the flag true, the broken files are removed and the matching live one is returned with
    // its port.
    Optional<SlcDaemonSharedFile> found = SlcDaemonSharedFile.loadSharedFile(daemon, DaemonVersionInfo.create(ours), true);

    assertTrue(found.isPresent());
    assertEquals(4321, found.get().portNumber());
    assertEquals(good, found.get().runningFile());
    assertFalse(Files.exists(broken));
    assertFalse(Files.exists(noVersion));
  }

  @Test
  void anotherVersionIsKeptWhileItsProcessLives() throws Exception {
    Path live = runningFile("testdaemon.running",
        "process_id=" + ProcessHandle.current().pid() + "\nport_number=1\nversion_file=v1\n");
    runningFile("v1", "com.pelnelio.a=1.0.0\n");
    Path ours = runningFile("ours.version", "com.pelnelio.a=2.0.0\n");

    // A live daemon of version 1.0.0 is not returned to a caller of 2.0.0 when the flag is true,
    // yet its file stays because its process lives; with false it is returned.
    assertTrue(SlcDaemonSharedFile.loadSharedFile(daemon, DaemonVersionInfo.create(ours), true).isEmpty());
    assertTrue(Files.exists(live));
    assertTrue(SlcDaemonSharedFile.loadSharedFile(daemon, DaemonVersionInfo.create(ours), false).isPresent());
  }

  @Test
  void newFileTakesTheFirstFreeName() throws Exception {
    // Empty files still occupy their names: running and running0 exist, so running1 is next.
    runningFile("testdaemon.running", "");
    runningFile("testdaemon.running0", "");
    assertEquals(daemon.location().resolve("testdaemon.running1"), daemon.newFile());
  }
}
