package com.pelnelio.uc.cli.internal.analytics.uploader;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.platform.api.analytics.core.IAnalyticsContentUpload;
import com.pelnelio.ss.platform.api.rcp.core.analytics.route.BuiltInAnalyticsRoutes;
import com.pelnelio.ss.platform.api.rcp.core.analytics.route.IAnalyticsRoute;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes performance analytics content to files in the outgoing location of the performance route.
 */
public class SlcCliFileBasedPerformanceUploader implements IAnalyticsContentUpload {

  /** The prefix for files containing performance data */
  private static final String PERFORMANCE_PREFIX = "perf_";

  /**
   * When true, every write targets the fixed name perf_fallback instead of a timestamp, so
   * repeated writes go through determineNextFile. It can only be set while JUnit is running.
   */
  private boolean junitFallbackDebug = false;

  /** Number of alternative file names tried before giving up on finding a free one */
  private static final int PANIC = 500;

  /** A maximum number of performance records to store */
  private static final int MAX_RECORDS = 200;

  /**
   * Writes the content to a file prefixed with {@code perf_} in the route's outgoing location
   * when the route is the performance route; other routes are ignored.
   */
  @Override
  public void sendContent(String json, IAnalyticsRoute route) throws Exception {
    if (BuiltInAnalyticsRoutes.performance().equals(route)) {
      handlePerformance(json, route.outgoing());
    }
  }

  @Override
  public int priority() {
    return 50;
  }

  /**
   * Writes performance data to an appropriate location.
   */
  private synchronized void handlePerformance(String json, Path localStorage) {
    assert localStorage != null;
    // The millisecond timestamp is zero-padded to 20 digits so that name order matches time order.
    // For example, 1700000000000 becomes 00000001700000000000.
    Path storage = localStorage.resolve(timestampFileName());
    try {
      if (!Files.exists(localStorage)) {
        Files.createDirectories(localStorage);
      }

      // Two writes within the same millisecond produce the same name, so a suffixed name is used
      // instead.
      if (Files.exists(storage)) {
        storage = determineNextFile(storage);
      }

      // If all PANIC candidates were taken, storage is still the existing file and this throws.
      // The catch below logs it, and the content is dropped.
      Files.createFile(storage);
      try (BufferedWriter writer = Files.newBufferedWriter(storage, StandardCharsets.UTF_8)) {
        writer.write(json);
      }

      // Cleanup runs after the write, so the new file counts toward the limit.
      checkAndCleanSize(localStorage);
    } catch (IOException e) {
      UcCoreLogger.unifiedLogger().internalError("Unable to write an anlaytic performance event to disk at " + storage + ": " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * filters {@link Stream} to exclude non-perf files, and sorts by file name.
   *
   * @param listing a listing of paths not necessarily filtered by performance and maybe unsorted
   * @return the stream filtered and sorted
   */
  public static Stream<Path> perfFilterSort(Stream<Path> listing) {
    // A suffixed name such as perf_X+0000 sorts after perf_X because it is longer with the same
    // prefix, so collisions keep their order.
    return listing.filter(p -> p.getFileName().toString().startsWith(PERFORMANCE_PREFIX))
      .sorted(SlcCliFileBasedPerformanceUploader::perfComparator);
  }

  private static int perfComparator(Path p1, Path p2) {
    return p1.getFileName().toString().compareTo(p2.getFileName().toString());
  }

  /**
   * Finds the next free file name next to the original. Candidates are of the form
   * {@code ORIG+0000}, {@code ORIG+0001}, and so on, up to {@link #PANIC} attempts.
   *
   * @param original the file name that is already taken
   * @return the first candidate that does not exist, or {@code original} if none was free
   */
  private synchronized Path determineNextFile(Path original) {
    Path parent = original.getParent();
    String name = original.getFileName().toString();

    for (int i = 0; i < PANIC; i++) {
      String padded = Strings.padStart(String.valueOf(i), 4, '0');
      Path tryPath = parent.resolve(name + "+" + padded);
      if (!Files.exists(tryPath)) {
        return tryPath;
      }
    }
    return original;
  }

  /**
   * When more than {@link #MAX_RECORDS} performance files exist, deletes the oldest half of that limit.
   */
  private void checkAndCleanSize(Path localStorage) throws IOException {
    try (Stream<Path> fileStream = Files.list(localStorage)) {
      List<Path> listing = perfFilterSort(fileStream)
        .collect(Collectors.toList());

      // For example, 201 files cause the 100 oldest by name to be deleted, leaving 101. A failed
      // delete stops the loop and is logged by handlePerformance.
      if (listing.size() > MAX_RECORDS) {
        for (Iterator<Path> iter = listing.stream().limit(MAX_RECORDS / 2).iterator(); iter.hasNext(); ) {
          Files.delete(iter.next());
        }
      }
    }
  }

  private String timestampFileName() {
    return junitFallbackDebug
      ? "perf_fallback"
      : PERFORMANCE_PREFIX + Strings.padStart(String.valueOf(System.currentTimeMillis()), 20, '0');
  }

  public void junitSetFallbackDebug(boolean debug) {
    // Throws IllegalStateException outside JUnit, so production writes always use timestamps.
    Preconditions.checkState(RuntimeUtils.isJUnitRunning(), "Cannot set debugging data outside of JUnit Tests");
    junitFallbackDebug = debug;
  }
}
