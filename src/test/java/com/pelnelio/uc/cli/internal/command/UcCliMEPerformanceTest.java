/*
 * Checks that CLI commands leave performance files in the outgoing folder of the built-in
 * performance analytics route, and that "export-metadata performance" merges them into one JSON
 * file and then deletes them. That folder is a fixed location shared across runs, not the test's
 * temp dir, so the test empties it first and deletes its own extra file at the end. A file without
 * events makes the export fail with code 1, which leaves the file in place and writes no output.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.platform.api.rcp.core.analytics.route.BuiltInAnalyticsRoutes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcCliMEPerformanceTest {

  @TempDir
  Path dir;

  /**
   * Files.list opens a directory stream, so try-with-resources closes it once toList has copied
   * the entries out.
   */
  private static List<Path> performanceFiles() throws Exception {
    try (Stream<Path> files = Files.list(BuiltInAnalyticsRoutes.performance().outgoing())) {
      return files.toList();
    }
  }

  @Test
  void commandsLeavePerformanceFilesThatTheExportMergesAndClears() throws Exception {
    // The folder is created if absent and then emptied, so the count of two below comes only from
    // the configuration run.
    Files.createDirectories(BuiltInAnalyticsRoutes.performance().outgoing());
    FileUtils.deleteDirectoryContents(BuiltInAnalyticsRoutes.performance().outgoing().toFile());

    new CliRun(dir, "configuration", "-e");
    List<Path> written = performanceFiles();
    // One "configuration -e" run leaves exactly two files, each named with the perf_ prefix.
    assertEquals(2, written.size());
    assertTrue(written.stream().allMatch(p -> p.getFileName().toString().startsWith("perf_")));

    CliRun export = new CliRun(dir, "export-metadata", "performance", "-o", "perf.json", "-x");
    assertEquals(0, export.code);
    // The relative -o perf.json lands in dir, which CliRun uses as the working directory.
    JSONObject merged = new JSONObject(Files.readString(dir.resolve("perf.json")));
    assertTrue(merged.has("studio"));
    // Both events of the first command, and the export's own setup, written before it ran.
    assertEquals(3, merged.getJSONArray("events").length());
    // The event at index 1 of the merged array is the command execution of the first run.
    assertEquals("slc-command-execution", merged.getJSONArray("events").getJSONObject(1).getString("name"));
    // Every file the first run wrote is gone once the export succeeds.
    assertFalse(written.stream().anyMatch(Files::exists));

    // A file without events: nothing is exported, so nothing is cleared.
    Path noEvents = Files.writeString(BuiltInAnalyticsRoutes.performance().outgoing().resolve("perf_no_events"), "{\"version\": 1}");
    // The export ends with code 1 when the only file has a version but no events.
    assertEquals(1, new CliRun(dir, "export-metadata", "performance", "-o", "perf2.json", "-x").code);
    assertTrue(Files.exists(noEvents));
    assertFalse(Files.exists(dir.resolve("perf2.json")));
    // Removed here so the shared folder does not carry this file into later runs.
    Files.delete(noEvents);
  }
}
