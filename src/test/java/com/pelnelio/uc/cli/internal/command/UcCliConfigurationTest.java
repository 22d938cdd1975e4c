/*
 * Saves an SDK location into a cli.config inside the temp directory, reads it back with -e, and
 * checks that a config path which can't be written makes the command exit with 1.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcCliConfigurationTest {

  @TempDir
  Path dir;

  @Test
  void savedSdkIsShownByExamine() {
    String config = dir.resolve("cli.config").toString();

    assertEquals(0, new CliRun(dir, "configuration", "--cli-config", config, "--sdk", dir.toString()).code);
    CliRun examine = new CliRun(dir, "configuration", "--cli-config", config, "-e");

    assertEquals(0, examine.code);
    assertTrue(examine.out().contains("sdk                         : " + dir), examine.out());

    // The config file cannot be written below a file.
    String unwritable = dir.resolve("cli.config/cli.config").toString();
    assertEquals(1, new CliRun(dir, "configuration", "--cli-config", unwritable, "--sdk", dir.toString()).code);
  }
}
