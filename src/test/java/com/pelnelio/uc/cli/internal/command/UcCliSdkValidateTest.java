/*
 * Runs validate, validate-sdk and validate-upgrade on the test SDK and on broken files written
 * into the temp dir. A clean input gives 0. Issues give 1 for .slcc and .slcu files, and -1 for
 * validate-sdk with --hanging-provides. JUnit and XML reports are checked by searching their text
 * for attributes.
 */
package com.pelnelio.uc.cli.internal.command;

import static com.pelnelio.uc.cli.internal.command.UcCliSdkCommandsTest.sdk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** validate, validate-sdk and validate-upgrade on the test SDK. */
class UcCliSdkValidateTest {

  @TempDir
  Path dir;

  private CliRun run(String... args) {
    return CliRun.trusting(dir, sdk(), args);
  }

  @Test
  void validateReportsTheIssuesOfAnSlcc() throws Exception {
    // The file has three faults, an unknown quality, an unknown key and a missing source, and one
    // run must report all of them.
    Path bad = Files.writeString(dir.resolve("bad.slcc"), "id: bad\nquality: superb\ncolour: blue\nsource:\n  - path: none.c\n");
    CliRun good = run("validate", sdk().resolve("platform/gpio/gpio.slcc").toString());
    CliRun issues = run("validate", bad.toString());

    assertEquals(0, good.code);
    assertTrue(good.out().contains("No issues detected"), good.out());
    assertEquals(1, issues.code);
    assertTrue(issues.out().contains("Unknown quality 'superb'") && issues.out().contains("Unknown key 'colour'")
        && issues.out().contains("The file none.c does not exist"), issues.out());
  }

  @Test
  void validateOfSlcsAndSlceWritesJunitReports() throws Exception {
    Path sdkReport = dir.resolve("sdk.xml");
    Path extReport = dir.resolve("ext.xml");

    // The .slcs is validated with --tt but without -s, and the report names its test class
    // SLC_SDK_Validation followed by the SDK id.
    assertEquals(0, new CliRun(dir, "validate", sdk().resolve("demo.slcs").toString(), "--tt", "--report-junit", sdkReport.toString()).code);
    assertEquals(0, run("validate", sdk().resolve("extension/demo_ext/demo_ext.slce").toString(), "--report-junit", extReport.toString()).code);
    assertTrue(Files.readString(sdkReport).contains("classname=\"SLC_SDK_Validation.demo_sdk\" name=\"SBOM_metadata\""));
    assertTrue(Files.readString(extReport).contains("classname=\"SLC_SDK_Validation.demo_ext\""));
  }

  @Test
  void validateSdkChecksHangingApisAndWritesXml() throws Exception {
    CliRun clean = run("validate-sdk", "-w", "silent");
    // --hanging-provides turns the unused toolchain API into a failure, giving -1.
    CliRun hanging = run("validate-sdk", "--hanging-provides", "-a");
    // With -i the same check exits 0, while the XML still records two failures.
    CliRun xml = run("validate-sdk", "--hanging-provides", "-i", "--xml-output", dir.resolve("v.xml").toString());

    assertEquals(0, clean.code);
    assertTrue(clean.out().contains("SDK Validation Test over -- no issues."), clean.out());
    assertEquals(-1, hanging.code);
    assertTrue(hanging.out().contains(" - API toolchain is provided but no component requires it (affects toolchain_gcc)"), hanging.out());
    assertEquals(0, xml.code);
    assertTrue(Files.readString(dir.resolve("v.xml")).contains("failures=\"2\""));
  }

  @Test
  void validateUpgradeChecksTheSlcuSchema() throws Exception {
    // The version 1.2 is rejected as not a semantic version, and the issue names its path
    // upgrade[0].
    Path bad = Files.writeString(dir.resolve("bad.slcu"), "upgrade:\n  - version: 1.2\n    add: gpio\n");
    CliRun good = run("validate-upgrade", sdk().resolve("demo.slcu").toString());
    CliRun issues = run("validate-upgrade", bad.toString());

    assertEquals(0, good.code);
    assertTrue(good.out().contains(".slcu is valid yaml."), good.out());
    assertEquals(1, issues.code);
    assertTrue(issues.out().contains("upgrade[0]: 'version' must be a semantic version"), issues.out());
    // Plain validate also accepts the .slcu file.
    assertEquals(0, run("validate", sdk().resolve("demo.slcu").toString()).code);
  }
}
