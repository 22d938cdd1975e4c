/*
 * Checks what every SDK command shares, mostly through exit codes. Runs end with -2 when no SDK is
 * found, when total trust is refused, or when a component fails to load, and with -11 while an SDK
 * is untrusted. Other tests cover the cache and tuning commands, package-path handling, .slconf
 * defaults and persisted configuration. Tests that alter an SDK work on copyOfSdk(), so the
 * fixture stays unchanged.
 */
package com.pelnelio.uc.cli.internal.command;

import static com.pelnelio.uc.cli.internal.command.UcCliSdkCommandsTest.sdk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What every SDK command shares: finding, trusting and loading the SDK, its cache and slconf defaults. */
class UcCliSdkLoadTest {

  @TempDir
  Path dir;

  /**
   * Files.walk yields each directory before its contents, and Files.copy of a directory creates an
   * empty one, so folders exist before their files arrive. The root relativizes to an empty path
   * and becomes dir/sdk itself.
   */
  private Path copyOfSdk() throws IOException {
    Path copy = dir.resolve("sdk");
    try (Stream<Path> files = Files.walk(sdk())) {
      for (Path file : files.toList()) {
        Files.copy(file, copy.resolve(sdk().relativize(file).toString()));
      }
    }
    return copy;
  }

  @Test
  void noSdkEndsWithMinusTwo() {
    // empty.config names no SDK and none is given with -s, so the run ends with -2.
    CliRun where = new CliRun(dir, "where", "gpio", "--cli-config", dir.resolve("empty.config").toString());

    assertEquals(-2, where.code);
    assertTrue(where.err().contains("No SDK"), where.err());
    // Total trust of an SDK that only the configuration names is refused.
    String config = dir.resolve("sdk.config").toString();
    // Saves the SDK path into sdk.config, so the next run names it only through that
    // configuration.
    new CliRun(dir, "configuration", "--cli-config", config, "--sdk", sdk().toString());
    CliRun refused = new CliRun(dir, "where", "gpio", "--tt", "--cli-config", config);
    assertEquals(-2, refused.code);
    assertTrue(refused.out().contains("Refusing to continue"), refused.out());
  }

  @Test
  void untrustedSdkEndsWithMinusElevenUntilTrusted() throws IOException {
    // The copy has a new path, so it starts untrusted: -11, then 0 after "signature trust", and
    // -11 again after "disavow".
    String copy = copyOfSdk().toString();

    assertEquals(-11, new CliRun(dir, "where", "gpio", "-s", copy).code);
    assertEquals(0, new CliRun(dir, "signature", "trust", "-s", copy).code);
    assertEquals(0, new CliRun(dir, "where", "gpio", "-s", copy).code);
    assertEquals(0, new CliRun(dir, "signature", "disavow", "-s", copy).code);
    assertEquals(-11, new CliRun(dir, "where", "gpio", "-s", copy).code);
  }

  @Test
  void sdkWithBrokenComponentFailsToLoad() throws IOException {
    Path copy = copyOfSdk();
    // A single .slcc without an id makes the whole SDK fail to load with -2, and the error names
    // that file.
    Files.writeString(copy.resolve("platform/broken.slcc"), "label: no id\n");
    CliRun where = new CliRun(dir, "where", "gpio", "--tt", "-s", copy.toString());

    assertEquals(-2, where.code);
    assertTrue(where.err().contains("broken.slcc - The component has no id"), where.err());
  }

  @Test
  void cacheRoundTripsAndTuningTimesLoads() throws IOException {
    String sdk = sdk().toString();
    Path csv = dir.resolve("tuning.csv");

    assertEquals(0, new CliRun(dir, "cache_update", "-x", "--tt", "-s", sdk).code);
    CliRun test = new CliRun(dir, "cache-test", "--tt", "-s", sdk);
    assertTrue(test.out().contains("No cache integrity issues detected."), test.out());
    // With -r 2 -t 2 the CSV holds three lines. The later run with -r 1 -t 1 leaves two, so each
    // run rewrites the file instead of appending to it.
    assertEquals(0, new CliRun(dir, "tuning", "-o", csv.toString(), "-r", "2", "-t", "2", "-s", sdk).code);
    assertEquals(3, Files.readAllLines(csv).size());
    // A cache directory in the folder of the given .slcs is cleared with -x; a results file that cannot be written fails the command.
    Path copy = copyOfSdk();
    Files.createDirectories(copy.resolve("tune.cache"));
    Files.writeString(copy.resolve("tune.cache/old"), "");
    // -s names the demo.slcs file here, and the relative -c tune.cache resolves in that file's
    // folder, where -x clears the old entry.
    assertEquals(0, new CliRun(dir, "tuning", "-o", csv.toString(), "-r", "1", "-t", "1", "-c", "tune.cache", "-x", "-s", copy.resolve("demo.slcs").toString()).code);
    assertEquals(2, Files.readAllLines(csv).size());
    assertFalse(Files.exists(copy.resolve("tune.cache/old")));
    // The -o target is a directory, so the results cannot be written and the run ends with -1.
    assertEquals(-1, new CliRun(dir, "tuning", "-o", dir.toString(), "-r", "1", "-t", "1", "-s", sdk).code);
  }

  @Test
  void packagePathNamingTheSdkByFolderIsOverriddenByValidatedSlcs() {
    String sdk = sdk().toString();
    // The package path lists both the SDK folder and the extension. Validating demo.slcs proceeds
    // to the SDK-wide checks without reporting multiple .slcs files.
    CliRun validate = new CliRun(dir, "validate", sdk().resolve("demo.slcs").toString(), "--sdk-package-path", sdk + "," + sdk().resolve("extension/demo_ext"));

    assertFalse(validate.err().contains("Multiple .slcs"), validate.err());
    assertTrue(validate.out().contains("now performing sdk-wide checks"), validate.out());
  }

  @Test
  void slconfInWorkingDirectoryGivesDefaults() throws IOException {
    // Backslashes are doubled so a Windows path survives inside the quoted string. quick = true
    // acts like -q, which is why vcom is absent below.
    Files.writeString(dir.resolve("my.slconf"), "[core]\nsdk = \"" + sdk().toString().replace("\\", "\\\\")
        + "\"\n[slc]\ntrust-totality = true\nquick = true\n");
    CliRun examine = new CliRun(dir, "examine", "uart");

    assertEquals(0, examine.code, examine.err());
    assertTrue(examine.out().contains("Using .slconf in current working directory"), examine.out());
    assertFalse(examine.out().contains("vcom"), examine.out());
  }

  @Test
  void configurationWarningLevelAndWhitelistPersist() throws IOException {
    Path config = dir.resolve("cli.config");
    // Shared prefix of the configuration runs; concat appends the action for each run.
    String[] base = {"configuration", "--cli-config", config.toString(), "warning"};

    assertEquals(0, new CliRun(dir, concat(base, "toggle", "silent")).code);
    assertEquals(0, new CliRun(dir, concat(base, "whitelist", "add", "platform/gpio")).code);
    // remove with no entry to remove fails with -1 and does not disturb the saved whitelist.
    assertEquals(-1, new CliRun(dir, concat(base, "whitelist", "remove")).code);
    assertTrue(new CliRun(dir, concat(base, "whitelist", "examine")).out().contains("platform/gpio"));
    // Both the warning level and the whitelist entry are written to the file given by
    // --cli-config.
    String saved = Files.readString(config);
    assertTrue(saved.contains("silent") && saved.contains("platform/gpio"), saved);
  }

  /**
   * Joins the two arrays in order, so the shared prefix always precedes the action.
   */
  private static String[] concat(String[] a, String... b) {
    return Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new);
  }
}
