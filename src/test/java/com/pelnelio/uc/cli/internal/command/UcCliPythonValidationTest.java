/*
 * Runs validation-test, validation-unit-test and validate-project with the Python scripts under
 * /python in the test resources, checking exit codes and the issue text. WARNING and ERROR are the
 * messages that pin_count.py gives for a pin count of 40, joined with the platform line separator
 * that these outputs use. validation-test loads the test SDK with --tt. validation-unit-test runs
 * the script alone, with defines and components given on the command line. The last test builds a
 * small SDK whose component carries the scripts as helper and library.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Python validation commands with python/pin_count.py: a warning above 16 pins, an error above 32. */
class UcCliPythonValidationTest {

  /**
   * These outputs use System.lineSeparator, unlike the plain \n expected in the other test
   * classes.
   */
  private static final String NL = System.lineSeparator();
  private static final String WARNING = "WARNING -- GPIO_PIN_COUNT: 40 pins need the second port" + NL + " -> Ports have 16 pins each.";
  private static final String ERROR = "ERROR -- GPIO_PIN_COUNT: 40 pins is out of range";

  @TempDir
  Path dir;

  /**
   * Maps a classpath resource under /python to a file-system path. A missing resource or a bad URI
   * surfaces as IllegalStateException, so tests need no checked exception for it.
   */
  static String script(String name) {
    try {
      return Path.of(UcCliPythonValidationTest.class.getResource("/python/" + name).toURI()).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void validationTestReportsAnOutOfRangeDefine() throws IOException {
    // From the script's folder, ../sdk normalised gives the test SDK next to the python folder.
    String sdk = Path.of(script("pin_count.py")).resolveSibling("../sdk").normalize().toString();
    CliRun good = new CliRun(dir, "validation-test", "-script", script("pin_count.py"), "-comp", "gpio", "-s", sdk, "--tt");
    CliRun bad = new CliRun(dir, "validation-test", "-script", script("pin_count.py"), "-comp", "gpio", "-def", "GPIO_PIN_COUNT 40",
        "-rep", "report.txt", "-s", sdk, "--tt");

    assertEquals(0, good.code, good.out() + good.err());
    assertEquals(-1, bad.code, bad.err());
    // The report adds a detail line after the error. report.txt must equal this exactly, with no
    // trailing separator.
    String issues = WARNING + NL + ERROR + NL + " -> The device has 32 pins.";
    assertTrue(bad.out().contains(issues), bad.out());
    assertEquals(issues, Files.readString(dir.resolve("report.txt")));
  }

  @Test
  void validationUnitTestReportsAnOutOfRangeDefine() {
    // A count of 8 stays under the 16-pin warning, so the run passes. A count of 40 passes 32 and
    // yields both the warning and the error with code -1.
    CliRun good = new CliRun(dir, "validation-unit-test", "-script", script("pin_count.py"), "-def", "GPIO_PIN_COUNT 8");
    CliRun bad = new CliRun(dir, "validation-unit-test", "-script", script("pin_count.py"), "-def", "GPIO_PIN_COUNT 40",
        "-comp", "gpio", "-tie-comp", "GPIO_PIN_COUNT gpio");

    assertEquals(0, good.code, good.out());
    assertEquals(-1, bad.code);
    assertTrue(bad.out().contains(WARNING + NL + ERROR), bad.out());
  }

  @Test
  void aPythonErrorIsAnErrorOfTheScript() {
    CliRun run = new CliRun(dir, "validation-unit-test", "-script", script("broken.py"), "-def", "GPIO_PIN_COUNT 8");

    assertEquals(-1, run.code);
    assertTrue(run.out().contains("ERROR -- broken.py: Python error: NameError: global name 'missing_name' is not defined"), run.out());
    assertTrue(run.out().contains("broken.py\", line 2, in validate"), run.out());
  }

  @Test
  void validateProjectReportsTheScriptsOfSelectedComponentsWithTheirLibraries() throws IOException {
    // sdk is dir/sdk/pins, the component folder, so resolveSibling puts .properties and py.slcs in
    // the SDK root dir/sdk, and getParent below passes that root to -s.
    Path sdk = Files.createDirectories(dir.resolve("sdk/pins"));
    Files.writeString(sdk.resolveSibling(".properties"), "id=pysdk\nversion=1.0.0\nlabel=Py SDK\n");
    Files.writeString(sdk.resolveSibling("py.slcs"), "id: py_sdk\nlabel: Py SDK\nversion: 1.0.0\n");
    Files.writeString(sdk.resolve("pins.slcc"), "id: pins\nlabel: Pins\nquality: production\nprovides:\n  - name: pins\n"
        + "config_file:\n  - path: pins/pins_config.h\nvalidation_helper:\n  - path: pins/pin_check.py\n"
        + "validation_library:\n  - path: pins/pin_count.py\n");
    Files.writeString(sdk.resolve("pins_config.h"), "#define GPIO_PIN_COUNT 8\n");
    Files.copy(Path.of(script("pin_count.py")), sdk.resolve("pin_count.py"));
    Files.copy(Path.of(script("pin_check.py")), sdk.resolve("pin_check.py"));
    // The project sets GPIO_PIN_COUNT to 40 in its configuration, while the SDK header defines 8.
    Files.writeString(dir.resolve("app.slcp"), "project_name: app\nsdk: {id: py_sdk, version: 1.0.0}\ncomponent:\n  - id: pins\n"
        + "configuration:\n  - name: GPIO_PIN_COUNT\n    value: 40\n");
    // A separate config folder whose header defines 12, which is below the 16-pin warning.
    Files.writeString(Files.createDirectories(dir.resolve("cfg")).resolve("pins_config.h"), "#define GPIO_PIN_COUNT 12\n");

    // With --sdk-configs the checked value is 40, as the error text shows. With -cfg-loc cfg it
    // comes from the cfg header (12), so no configuration issues appear.
    CliRun bad = new CliRun(dir, "validate-project", "app.slcp", "--sdk-configs", "-s", sdk.getParent().toString(), "--tt");
    CliRun good = new CliRun(dir, "validate-project", "app.slcp", "-cfg-loc", "cfg", "-s", sdk.getParent().toString(), "--tt");

    assertEquals(1, bad.code, bad.out() + bad.err());
    assertTrue(bad.out().contains("Configuration Issues:" + NL + WARNING), bad.out());
    // Issues from validate-project carry the helper's suggestions in brackets after the error.
    assertTrue(bad.out().contains(ERROR + " [Suggestions: 16, 32, GPIO_PORT_COUNT = 2]" + NL + " -> The device has 32 pins."), bad.out());
    assertEquals(0, good.code, good.out() + good.err());
    assertFalse(good.out().contains("Configuration Issues:"), good.out());
  }
}
