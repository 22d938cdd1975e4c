/*
 * Builds an SDK from test resources, adds demo descriptor files to it and to two extensions, runs
 * demo-sdk into out, and checks the .properties and the demos files produced there.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcCliGenerateDemoSdkTest {

  @TempDir
  Path dir;

  @Test
  void assetDemosOfTheSdkAndItsExtensionsAreCollected() throws IOException {
    FileUtils.copyTree(new File("src/test/resources/sdk"), dir.resolve("sdk").toFile(), null);
    // The demosFile property is appended to the copied SDK's .properties, and then to demo_ext's
    // .slce, so that each of them points at its own descriptor file.
    Files.writeString(dir.resolve("sdk/.properties"), "prop.file.demosFile=demos/sdk.demos\n", StandardOpenOption.APPEND);
    Files.writeString(dir.resolve("sdk/extension/demo_ext/demo_ext.slce"), "prop.file.demosFile: ext.demos\n", StandardOpenOption.APPEND);
    Files.createDirectories(dir.resolve("sdk/demos"));
    Files.writeString(dir.resolve("sdk/demos/readme.md"), "# Blink\n");
    Files.writeString(dir.resolve("sdk/demos/sdk.demos"), "<descriptors><descriptor name=\"blink\" label=\"Blink\"><description>Blinks</description>"
        + "<property key=\"imageFile\" value=\"asset://blink.s37\"/><property key=\"readmeFiles\" value=\"readme.md\"/></descriptor>"
        + "<descriptor name=\"local\" label=\"Local\"><property key=\"imageFile\" value=\"local.s37\"/></descriptor></descriptors>");
    Files.writeString(dir.resolve("sdk/extension/demo_ext/ext.demos"),
        "<descriptors><descriptor name=\"led\" label=\"LED\"><property key=\"imageFile\" value=\"asset://led.s37\"/></descriptor></descriptors>");
    Files.createDirectories(dir.resolve("sdk/extension/zeta_ext"));
    // A second extension, with its own demos file, to check that several extensions are collected.
    Files.writeString(dir.resolve("sdk/extension/zeta_ext/zeta_ext.slce"), "id: zeta_ext\nlabel: Zeta\nversion: 1.0.0\nprop.file.demosFile: ext.demos\n");
    Files.writeString(dir.resolve("sdk/extension/zeta_ext/ext.demos"),
        "<descriptors><descriptor name=\"al\" label=\"Al\"><property key=\"imageFile\" value=\"asset://al.s37\"/></descriptor></descriptors>");

    CliRun run = new CliRun(dir, "demo-sdk", "-s", "sdk", "-d", "out");

    assertEquals(0, run.code, run.err());
    Properties demoSdk = FileUtils.readProperties(dir.resolve("out/.properties").toFile());
    // The generated SDK gets this fixed id and version whatever the input SDK's own.
    assertEquals("com.pelnelio.sdk.demo_sdk 1.2.0", demoSdk.getProperty("id") + " " + demoSdk.getProperty("version"));
    // One demos file per source, named after the source's id: the SDK's own first, then demo_ext,
    // then zeta_ext.
    assertEquals("demo_sdk.demos,demo_ext.demos,zeta_ext.demos", demoSdk.getProperty("prop.file.demosFile"));
    String sdkDemos = Files.readString(dir.resolve("out/demo_sdk.demos"));
    assertTrue(sdkDemos.contains("name=\"blink\""), sdkDemos);
    assertFalse(sdkDemos.contains("local"), sdkDemos);
    assertTrue(Files.readString(dir.resolve("out/demo_ext.demos")).contains("name=\"led\""));
    assertTrue(Files.isRegularFile(dir.resolve("out/readme.md")));
  }
}
