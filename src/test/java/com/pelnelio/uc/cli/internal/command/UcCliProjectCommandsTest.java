/*
 * Runs the project-level commands (summarise, graph, choices, prune, validate-project, upgrade,
 * sbom) on the test SDK and on the project fixtures kept beside it, then checks exit codes and
 * exact snippets of the printed text. Most tests go through run(), which hands the temp dir, an
 * SDK and the arguments to CliRun.trusting and defaults to the SDK that UcCliSdkCommandsTest.sdk()
 * finds. colourOut bypasses CliRun and drives UcCli directly with a colour session, so the ANSI
 * codes can be seen. Tests that rewrite a project copy its fixture into the temp dir first.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.util.CliColour;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project commands on the test SDK and the projects of src/test/resources/project, trusted with --tt. */
class UcCliProjectCommandsTest {

  @TempDir
  Path dir;

  /**
   * Resolves against the parent of the SDK folder. For example, resource("project/radios") gives
   * the radios folder that sits next to the sdk folder in the test resources.
   */
  private static Path resource(String name) {
    return UcCliSdkCommandsTest.sdk().resolveSibling(name);
  }

  /**
   * Fixtures keep each project in a folder of the same name, so project("blinky") gives
   * project/blinky/blinky.slcp.
   */
  private static String project(String name) {
    return resource("project/" + name + "/" + name + ".slcp").toString();
  }

  /**
   * This overload takes the SDK explicitly; the legacy-context test uses it to pass a modified
   * copy.
   */
  private CliRun run(Path sdk, String... args) {
    return CliRun.trusting(dir, sdk, args);
  }

  private CliRun run(String... args) {
    return run(UcCliSdkCommandsTest.sdk(), args);
  }

  /** The output of the command with "--tt -s sdk", run as CliRun does but on a colour console. */
  private String colourOut(String... args) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The session prints into the in-memory buffer with autoflush. Errors still go to the real
    // System.err, so only standard output is returned.
    CliOutput feedback = new CliOutput(new CliSessionData(new PrintStream(out, true), System.err, "test", true, 200),
        PersistedCliConfig.INSTANCE, dir, UcCoreLogger.baseLogger());
    // copyOf grows the array by three null slots, and the next three lines fill them. The trust
    // and SDK options therefore always follow the caller's own arguments.
    String[] all = java.util.Arrays.copyOf(args, args.length + 3);
    all[args.length] = "--tt";
    all[args.length + 1] = "-s";
    all[args.length + 2] = UcCliSdkCommandsTest.sdk().toString();
    UcCli.instance().doCommand(all, feedback);
    // The buffer is decoded as UTF-8, so the ANSI escape sequences stay as characters that can be
    // matched.
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void summariseSplitsUserAutoAndConditionalComponents() throws IOException {
    // Both the "summarise" and "summarize" spellings are used, and the second one passes the
    // project through -p instead of positionally.
    CliRun run = run("summarise", project("blinky"), "--api");
    CliRun changed = run("summarize", "-p", project("blinky"), "--with", "gpio", "--without", "uart");
    // This project adds led from demo_ext under the condition [gpio], alongside a plain gpio.
    Files.writeString(dir.resolve("cond.slcp"), "project_name: cond\nsdk: {id: demo_sdk, version: 1.2.0}\n"
        + "sdk_extension: [{id: demo_ext, version: 1.0.0}]\ncomponent:\n  - {id: gpio}\n  - {id: led, from: demo_ext, condition: [gpio]}\n");
    CliRun conditional = run("summarise", dir.resolve("cond.slcp").toString());

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("User Standard Components: \nled from demo_ext  toolchain_gcc*"), run.out());
    assertTrue(run.out().contains("User Instanced Components: \nuart (vcom)"), run.out());
    assertTrue(run.out().contains("Auto-computed Dependencies: \ndevice_efx  gpio"), run.out());
    assertTrue(run.out().contains("[toolchain_gcc        | led]"), run.out());
    assertTrue(run.out().contains("device     gpio       led        toolchain  uart"), run.out());
    // --with gpio moves gpio from the auto-computed list into the user components, and --without
    // uart drops uart from the output altogether, as the next assertion checks.
    assertTrue(changed.out().contains("User Standard Components: \nled from demo_ext  gpio               toolchain_gcc*"), changed.out());
    assertFalse(changed.out().contains("uart"), changed.out());
    // In the conditional project, led carries an asterisk and gpio is listed as a user component.
    assertTrue(conditional.out().contains("User Standard Components: \nled from demo_ext*  gpio"), conditional.out());
  }

  @Test
  void summariseSelectsComponentsOfGivenExtensionsAndShowsInstances() {
    CliRun run = run("summarise", project("with_radio"), "--sdk-extensions", resource("project/radios").toString());

    assertEquals(0, run.code, run.err());
    // Neither stream mentions "not found", so the radios extension given by --sdk-extensions
    // resolves the project's components.
    assertFalse((run.out() + run.err()).contains("not found"), run.out() + run.err());
    assertTrue(run.out().contains("User Standard Components: \nradio_a from radios "), run.out());
    assertTrue(run.out().contains("User Instanced Components: \nuart (vcom:dbg) "), run.out());
  }

  @Test
  void graphShowsTreeWithIssuesAndRecommendations() {
    CliRun run = run("graph", project("broken"), "-foc", "gpio");

    assertEquals(0, run.code, run.err());
    // The whole block is compared verbatim, including indentation, the recommendation for uart and
    // the "++++-" prefix on the focused gpio.
    assertTrue(run.out().contains("broken [Project] ! Issues detected: \n ! broken requires radio, which nothing provides\n"
        + "  - uart  Recommended! (device_efx)\n++++- gpio ^ \n"), run.out());
  }

  @Test
  void colourOutputMarksOnlyFocusAndExplainsChoiceGroups() {
    String graph = colourOut("graph", project("broken"));
    String choices = colourOut("choices", project("broken"), "--sdk-extensions", resource("project/radios").toString());

    // Without -foc, gpio is never wrapped in cyan; with -foc gpio, the cyan gpio stands alone on
    // its line.
    assertFalse(graph.contains(CliColour.CYAN.applyColourANSI("gpio")), graph);
    assertTrue(colourOut("graph", project("broken"), "-foc", "gpio").contains("\n" + CliColour.CYAN.applyColourANSI("gpio") + " \n"));
    assertTrue(choices.contains("shown in green. Each '-' represents one group of components that must be selected together."), choices);
  }

  @Test
  void choicesListTheProvidersOfAnUnmetRequirement() {
    CliRun run = run("choices", project("broken"), "--sdk-extensions", resource("project/radios").toString());

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("device  gpio    radio*   uart"), run.out());
    assertTrue(run.out().contains("broken requires radio, which nothing provides\n - radio_a from radios\n - radio_b from radios"), run.out());
    // A project with nothing unmet prints the viable message instead of a provider list.
    assertTrue(run("choices", project("blinky")).out().contains("Project is already viable"));
  }

  @Test
  void pruneListsWhatCanStillBeAdded() {
    // prune runs without a project, starting from the --with selection alone.
    CliRun run = run("prune", "--with", "gpio", "-trace", "-focus", "device");

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("[device] unlocked in round 1 by device_efx"), run.out());
    assertTrue(run.out().contains("Components you may add given initial selections: \ndevice_efx     toolchain_gcc  uart"), run.out());
    // For blinky nothing is left to add, so the output ends right after the heading.
    assertTrue(run("prune", project("blinky")).out().endsWith("may add given initial selections: \n"));
    // An unknown --with component ends with code 1, reports the error and prints no list.
    CliRun missing = run("prune", "--with", "nothing");
    assertEquals(1, missing.code);
    assertTrue(missing.err().contains("Component nothing does not exist."));
    assertFalse(missing.out().contains("may add"), missing.out());
  }

  @Test
  void validateProjectPassesOrListsEveryIssue() {
    CliRun valid = run("validate-project", project("blinky"));
    CliRun invalid = run("validate-project", project("broken"));

    assertEquals(0, valid.code, valid.out());
    assertTrue(valid.out().contains("Valid Project Dependencies"), valid.out());
    // The broken project exits with 1 and lists every issue kind, shown by the three messages
    // below.
    assertEquals(1, invalid.code, invalid.out());
    assertTrue(invalid.out().contains("Unsolvable Issues: \nbroken needs radio"), invalid.out());
    assertTrue(invalid.out().contains("uart is instantiable, but no instance names are selected for it; recommended: vcom (by device_efx)"));
    assertTrue(invalid.out().contains("The following are not part of the Accepted Studio Filters:\nDevice Type|Toaster"), invalid.out());
    // "validate" on a .slcp gives the same code 1 as validate-project.
    assertEquals(1, run("validate", project("broken")).code);
  }

  @Test
  void upgradeRunsTheSdkRulesOnAnOlderProject() throws IOException {
    // The old project is copied so that upgrade can rewrite old.slcp without touching the fixture.
    FileUtils.copyTree(resource("project/old").toFile(), dir.toFile(), null);
    String slcp = dir.resolve("old.slcp").toString();

    // Without --source-sdk-version and without a generated config folder, upgrade stops with -3.
    CliRun ungenerated = run("upgrade", slcp);
    CliRun dryRun = run("upgrade", slcp, "--source-sdk-version", "1.1.0", "--dry-run");
    // The dry run printed its changes but left the file holding serial.
    assertTrue(Files.readString(dir.resolve("old.slcp")).contains("serial"));
    // upgrade also accepts the project's folder instead of its .slcp.
    CliRun upgrade = run("upgrade", dir.toString(), "--source-sdk-version", "1.1.0");

    assertEquals(-3, ungenerated.code);
    assertTrue(ungenerated.out().contains("There is no generated 'config' folder at " + dir), ungenerated.out());
    assertEquals(0, dryRun.code, dryRun.out());
    assertTrue(dryRun.out().contains("Upgraded automatically: Added device_efx\nUpgraded automatically: Replaced serial with uart\n"), dryRun.out());
    assertEquals(0, upgrade.code, upgrade.out());
    String upgraded = Files.readString(dir.resolve("old.slcp"));
    assertTrue(upgraded.contains("version: 1.2.0") && upgraded.contains("- id: uart\n  instance:\n  - vcom\n- id: device_efx"), upgraded);
    // Upgrading from 1.2.0, the version the project now has, ends with -14.
    assertEquals(-14, run("upgrade", slcp, "--source-sdk-version", "1.2.0").code);
  }

  @Test
  void sbomWritesEachFormatFromTheSelectedComponents() throws IOException {
    CliRun run = run("sbom", "-p", project("blinky"), "--cyclone-json", "--spdx-default", "--template",
        resource("project/sbom.txt.jinja").toString(), "-o", "out");
    CliRun all = run("sbom", "--all-components", UcCliSdkCommandsTest.sdk().toString(), "--spdx-json", "-o", "all");

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("Generated:\n - " + dir.resolve("out/sbom.cdx.json")), run.out());
    // The template output lists the SDK components at version 1.2.0 first, with led from the
    // extension last at 1.0.0, followed by a blank line.
    assertEquals("device_efx 1.2.0 Zlib\ngpio 1.2.0 Zlib\ntoolchain_gcc 1.2.0 GPL-3.0\nuart 1.2.0 Zlib\nled 1.0.0 Zlib\n\n",
        Files.readString(dir.resolve("out/sbom.txt")));
    assertTrue(Files.readString(dir.resolve("out/sbom.spdx")).contains("PackageName: led\nSPDXID: SPDXRef-Package-demo-ext-led\n"));
    assertEquals(0, all.code, all.err());
    assertTrue(Files.readString(dir.resolve("all/sbom.spdx.json")).contains("\"name\" : \"toolchain_gcc\""));
    // Combining -p with --all-components is rejected with -8.
    assertEquals(-8, run("sbom", "-p", project("blinky"), "--all-components", "x", "--spdx-json", "-o", "all").code);
  }

  @Test
  void aProjectThatDoesNotLoadIsRequired() {
    // A path to a file that does not exist fails with -3 before any summary is printed.
    CliRun run = run("summarise", dir.resolve("missing.slcp").toString());

    assertEquals(-3, run.code);
    assertTrue(run.err().contains("Project could not be loaded."), run.err());
  }

  @Test
  void withoutThePropertiesCompanionTestsUseALegacyContext() throws IOException {
    // The copied SDK lacks .properties, so loading it falls back to a legacy context while
    // extension components still resolve.
    FileUtils.copyTree(UcCliSdkCommandsTest.sdk().toFile(), dir.resolve("sdk").toFile(), null);
    Files.delete(dir.resolve("sdk/.properties"));

    CliRun run = run(dir.resolve("sdk"), "summarise", project("blinky"));

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("Creating a legacy context"), run.out());
    assertTrue(run.out().contains("led from demo_ext"), run.out());
  }
}
