/*
 * Runs the commands that read single components or the whole test SDK: examine, where,
 * show-available, summaries, filter, clone, validate, the warning whitelist and editor. run()
 * passes the temp dir, the SDK from sdk() and the arguments to CliRun.trusting. sdk() is also used
 * by the other test classes to find the SDK and the fixtures beside it. A few tests build their
 * own SDK, editor script or configuration file inside the temp dir.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that read the test SDK (src/test/resources/sdk), trusted with --tt. */
class UcCliSdkCommandsTest {

  @TempDir
  Path dir;

  /**
   * The SDK root is the folder holding /sdk/demo.slcs on the classpath. A missing resource or a
   * bad URI becomes IllegalStateException.
   */
  static Path sdk() {
    try {
      return Path.of(UcCliSdkCommandsTest.class.getResource("/sdk/demo.slcs").toURI()).getParent();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private CliRun run(String... args) {
    return CliRun.trusting(dir, sdk(), args);
  }

  @Test
  void examineShowsComponentAndRecommendedInstances() {
    CliRun full = run("examine", "uart");
    // -q leaves out the recommended instances that the full output shows.
    CliRun quick = run("examine", "uart", "-q");

    assertEquals(0, full.code, full.err());
    assertTrue(full.out().contains("instantiable with prefix uart"), full.out());
    assertTrue(full.out().contains("vcom from device_efx"), full.out());
    assertFalse(quick.out().contains("vcom"), quick.out());
  }

  @Test
  void examineFindsExtensionComponentByIdOrPath() {
    // The extension can be named by id:version or by folder path, and both lookups must print
    // identical text.
    CliRun byId = run("examine", "led", "-extid", "demo_ext:1.0.0");
    CliRun byPath = run("examine", "led", "-extpath", sdk().resolve("extension/demo_ext").toString());

    assertTrue(byId.out().contains("--------- led from demo_ext"), byId.out());
    assertEquals(byId.out(), byPath.out());
  }

  @Test
  void validateOfExtensionComponentResolvesItsFilesInTheExtensionById() {
    // With -extid, the files listed in the extension's led.slcc resolve inside the extension, so
    // validation finds no issues.
    CliRun validate = run("validate", sdk().resolve("extension/demo_ext/led/led.slcc").toString(), "-extid", "demo_ext:1.0.0");

    assertEquals(0, validate.code, validate.out());
    assertTrue(validate.out().contains("No issues detected"), validate.out());
  }

  @Test
  void examineOfMissingComponentFails() {
    CliRun examine = run("examine", "nothing");

    // An unknown component ends with -1 and the message goes to standard output.
    assertEquals(-1, examine.code);
    assertTrue(examine.out().contains("Component nothing could not be found"), examine.out());
  }

  @Test
  void whereGivesTheSlccFile() {
    CliRun where = run("where", "gpio");

    // where prints only the .slcc path, so the trimmed output equals it.
    assertEquals(sdk().resolve("platform/gpio/gpio.slcc").toString(), where.out().trim());
  }

  @Test
  void showAvailableListsKeyValuesAndToolchains() {
    CliRun show = run("show-available", "provides", "-t");

    assertEquals(0, show.code);
    assertTrue(show.out().contains("Defined values for provides:\ndevice\ngpio\ntoolchain\nuart"), show.out());
    assertTrue(show.out().contains("Available Toolchains: toolchain_gcc"), show.out());
    // A key that has no defined values, here colour, ends with -1.
    assertEquals(-1, run("show-available", "colour").code);
  }

  @Test
  void summariesNameSdkAndExtensions() {
    CliRun sdkSummary = run("summarize-sdk");
    CliRun sltSummary = run("summarise-slt", "--sdk-extensions", sdk().resolve("extension/demo_ext").toString());

    assertTrue(sdkSummary.out().contains("SLC SDK Label: Demo SDK"), sdkSummary.out());
    assertTrue(sdkSummary.out().contains("- Protocol: Demo Extension"), sdkSummary.out());
    assertTrue(sltSummary.out().contains("Name   : demo_ext\nVersion: 1.0.0"), sltSummary.out());
  }

  @Test
  void filterEvaluatesExpressionsAndRejectsBadOnes() {
    // The expression takes every argument after it, so the options come first.
    String sdk = sdk().toString();
    // Only device_efx and uart satisfy the expression, in that order.
    CliRun filter = new CliRun(dir, "filter", "--tt", "-s", sdk, "(provides=uart or provides=led) and !quality=production or metadata:device~EFX");

    assertEquals(0, filter.code);
    // Result lines are the ones containing "[", and the text up to the first space is taken as the
    // component id.
    assertEquals(java.util.List.of("device_efx", "uart"), filter.out().lines().filter(l -> l.contains("[")).map(l -> l.substring(0, l.indexOf(' '))).toList());
    // An unbalanced parenthesis fails with 1.
    assertEquals(1, new CliRun(dir, "filter", "-s", sdk, "provides=(gpio").code);
    // A blank expression also fails with 1, but without the "Cannot perform filter" message.
    CliRun blank = new CliRun(dir, "filter", "-s", sdk, " ");
    assertEquals(1, blank.code);
    assertFalse((blank.out() + blank.err()).contains("Cannot perform filter"), blank.out() + blank.err());
  }

  @Test
  void cloneCopiesFilesAndWritesItsSlcc() throws Exception {
    // The source files keep their SDK-relative paths under the -d folder, and gpio.slcc is written
    // at its root with the -a author.
    CliRun clone = run("clone", "-t", "gpio", "-a", "Me", "-d", dir.resolve("clone").toString());

    assertEquals(0, clone.code, clone.out());
    assertTrue(Files.isRegularFile(dir.resolve("clone/platform/gpio/src/gpio.c")));
    String slcc = Files.readString(dir.resolve("clone/gpio.slcc"));
    assertTrue(slcc.contains("author: Me") && slcc.contains("- path: platform/gpio/src/gpio.c") && slcc.contains("component: gpio"), slcc);
    // Without -d the clone goes into the working directory.
    assertEquals(0, run("clone", "-t", "uart").code);
    assertTrue(Files.isRegularFile(dir.resolve("uart.slcc")));
    // A file that cannot be copied fails the clone.
    Files.createDirectories(dir.resolve("blocked"));
    // A regular file named platform stands where the copy needs a folder, so the clone ends with
    // -1.
    Files.writeString(dir.resolve("blocked/platform"), "");
    assertEquals(-1, run("clone", "-t", "gpio", "-d", dir.resolve("blocked").toString()).code);
  }

  @Test
  void examineShowsHeadersOfAnIncludeAtTheSdkRoot() throws Exception {
    // A minimal SDK whose only component includes the SDK root itself (path ".") and lists top.h.
    Path root = dir.resolve("rootsdk");
    Files.createDirectories(root);
    Files.writeString(root.resolve(".properties"), "id=root_sdk\nversion=1.0.0\nlabel=Root\ndescription=Root\n");
    Files.writeString(root.resolve("root.slcs"), "id: root_sdk\nlabel: Root\nversion: 1.0.0\nspec_version: 12\ndescription: Root\n");
    Files.writeString(root.resolve("top.h"), "");
    Files.writeString(root.resolve("top.slcc"), "id: top\nlabel: Top\ndescription: Top\nquality: production\ninclude:\n  - path: .\n    file_list:\n      - path: top.h\n");
    CliRun examine = CliRun.trusting(dir, root, "examine", "top");

    // examine prints top.h indented under the include.
    assertTrue(examine.out().contains("\n                  top.h "), examine.out());
  }

  @Test
  void validateOfAPathWithoutExtensionStops() {
    // A path without a file extension stops with -8 and an error.
    CliRun validate = run("validate", "README");

    assertEquals(-8, validate.code);
    assertTrue(validate.err().contains("Cannot validate README as it has no extension."), validate.err());
  }

  @Test
  void warningWhitelistKeepsOnlyTheGivenEntries() {
    // These runs use the default configuration, so the whitelist is cleared first to start from a
    // known state.
    new CliRun(dir, "configuration", "warning", "whitelist", "clear");
    new CliRun(dir, "configuration", "warning", "whitelist", "add", "a", "b");

    // Entries print one per line in the order they were added, and clearing reports how many were
    // removed.
    assertEquals("a\nb\n", new CliRun(dir, "configuration", "warning", "whitelist", "examine").out());
    assertEquals("Cleared 2 entries\n", new CliRun(dir, "configuration", "warning", "whitelist", "clear").out());
    assertEquals("No whitelisted entries\n", new CliRun(dir, "configuration", "warning", "whitelist", "examine").out());
  }

  @Test
  void editorStartsTheConfiguredEditorOnTheSlcc() throws Exception {
    Path editor = dir.resolve("editor.sh");
    // The script writes its first argument to "edited" next to itself, recording which file the
    // editor was opened on.
    Files.writeString(editor, "#!/bin/sh\necho \"$1\" > \"$(dirname \"$0\")/edited\"\n");
    editor.toFile().setExecutable(true);
    String config = dir.resolve("cli.config").toString();
    // The editor is stored only in cli.config, so the later run passes the same --cli-config.
    new CliRun(dir, "configuration", "--cli-config", config, "-edit", editor.toString());

    assertTrue(run("editor", "-u").out().contains("Atom, Notepad++"));
    assertEquals(0, run("editor", "gpio", "--cli-config", config).code);
    // The editor may still be running when the command returns, so the loop waits up to 50 × 100
    // ms = 5 s for the file.
    for (int i = 0; i < 50 && !Files.exists(dir.resolve("edited")); i++) {
      Thread.sleep(100);
    }
    assertEquals(sdk().resolve("platform/gpio/gpio.slcc").toString(), Files.readString(dir.resolve("edited")).trim());
  }
}
