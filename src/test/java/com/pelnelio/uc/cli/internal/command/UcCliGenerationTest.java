package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Generation, workspaces and examples on the test SDK and the workspace of src/test/resources/workspace, trusted with --tt. */
class UcCliGenerationTest {

  @TempDir
  Path dir;

  private static String workspace(String name) {
    return UcCliSdkCommandsTest.sdk().resolveSibling("workspace").resolve(name).toString();
  }

  private CliRun run(Path sdk, String... args) {
    String[] all = Arrays.copyOf(args, args.length + 3);
    all[args.length] = "--tt";
    all[args.length + 1] = "-s";
    all[args.length + 2] = sdk.toString();
    return new CliRun(dir, all);
  }

  private CliRun run(String... args) {
    return run(UcCliSdkCommandsTest.sdk(), args);
  }

  @Test
  void generateWritesSourcesConfigAndOneBuildFilePerOutputType() throws IOException {
    CliRun run = run("generate", "-p", workspace("app/app.slcp"), "-d", "out", "-o", "makefile,cmake", "-cp", "-tlcn", "gcc",
        "--configuration", "GPIO_PIN_COUNT:16", "-name", "blink");
    CliRun wrong = run("generate", "-p", workspace("app/app.slcp"), "-d", "bad", "-o", "bogus");

    Path out = dir.resolve("out");
    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("Generation for Application to " + out + " has completed."), run.out());
    assertEquals("#define GPIO_PIN_COUNT 16\n", Files.readString(out.resolve("config/gpio_config.h")));
    assertTrue(Files.isRegularFile(out.resolve("platform/gpio/inc/gpio.h")));
    String makefile = Files.readString(out.resolve("blink.project.mak"));
    assertTrue(makefile.contains("TOOLCHAIN = gcc\n\nCOMPONENTS = \\\n  gpio \\\n  device_efx \\\n  toolchain_gcc \\\n\n"
        + "SOURCES = \\\n  platform/gpio/src/gpio.c \\\n\nINCLUDES = \\\n  platform/gpio/inc \\\n  config \\\n"), makefile);
    assertTrue(Files.readString(out.resolve("blink.cmake")).contains("set(CONFIGURATION\n  \"GPIO_PIN_COUNT=16\"\n)"));
    assertEquals(-8, wrong.code);
    assertTrue(wrong.err().contains("No valid project types for bogus"), wrong.err());
  }

  @Test
  void generateWorkspaceGivesEachChosenProjectItsFolder() throws IOException {
    CliRun run = run("generate", workspace("demo.slcw"), "-d", "ws", "-pids", "boot");
    CliRun wrong = run("generate", "-w", workspace("demo.slcw"), "-d", "ws2", "-pids", "nope");

    assertEquals(0, run.code, run.err());
    assertTrue(Files.readString(dir.resolve("ws/boot/boot.project.mak")).contains("COMPONENTS = \\\n  uart[vcom] \\\n  gpio \\\n"));
    assertFalse(Files.exists(dir.resolve("ws/app")));
    assertTrue(Files.readString(dir.resolve("ws/demo_ws.workspace.mak"))
        .contains("POST_BUILD_PROFILE = combine\n\nPROJECTS = \\\n  app \\\n  boot \\\n"));
    assertEquals(-6, wrong.code);
    assertTrue(wrong.err().contains("Failed to load project 'nope' from workspace"), wrong.err());
  }

  @Test
  void workspaceExamineVerifyAndValidateReadTheWorkspace() {
    CliRun examine = run("workspace-examine", "-w", workspace("demo.slcw"));
    CliRun verify = run("verify", workspace("demo.slcw"));
    CliRun validate = run("validate", workspace("demo.slcw"));
    CliRun noWorkspace = run("workspace-examine");
    CliRun missing = run("verify", "-w", "missing.slcw");

    assertEquals(0, examine.code, examine.err());
    assertTrue(examine.out().contains("workspace name: demo_ws\nworkspace id: demo_ws\nworkspace post build script: combine\n"
        + "workspace included projects:\n\tproject id: app\n"), examine.out());
    assertTrue(examine.out().contains("\tproject description: Starts the application.\n"), examine.out());
    String issue = "boot must come before app in this workspace file.";
    assertEquals(-1, verify.code, verify.err());
    assertTrue(verify.out().contains(issue), verify.out());
    assertEquals(-1, validate.code, validate.err());
    assertTrue(validate.out().contains(issue), validate.out());
    assertEquals(-8, noWorkspace.code);
    assertTrue(noWorkspace.out().contains("Invalid parameters for workspace-examine."));
    assertEquals(-5, missing.code);
    assertTrue(missing.err().contains("Workspace file does not exist: " + dir.resolve("missing.slcw")), missing.err());
  }

  @Test
  void showAvailableAndCompletionNameTheOutputTypes() {
    CliRun types = run("show-available", "-o");
    CliRun legacy = run("show-available", "-p");
    CliRun completion = new CliRun(dir, "generate-completion");
    CliRun wrong = run("show-available", "bogus_key");

    assertEquals(0, types.code, types.err());
    assertTrue(types.out().contains("Available types: \n - makefile [makefile, gcc]\n - cmake [cmake]\n"), types.out());
    assertEquals(types.out(), legacy.out());
    assertEquals(0, completion.code, completion.err());
    assertTrue(completion.out().contains("local outputType_option_args=(\"cmake\" \"iar\" \"makefile\" \"nothing\")"));
    assertEquals(-1, wrong.code);
    assertTrue(wrong.err().contains("bogus_key not recognised."), wrong.err());
  }

  @Test
  void examplesListPrintAndGenerateTheExamplesOfTheSdk() throws IOException {
    Path sdk = dir.resolve("sdk");
    FileUtils.copyTree(UcCliSdkCommandsTest.sdk().toFile(), sdk.toFile(), null);
    FileUtils.copyTree(Path.of(workspace("")).toFile(), sdk.resolve("examples").toFile(), null);
    String map = sdk.resolve("examples/examples_gendef.yml").toString();

    CliRun list = run(sdk, "examples", "-l", "slcp", "-pkgmap", map);
    CliRun print = run(sdk, "examples", "-p", "-scompat", "-calccompat", "-fqual", "evaluation", "-pkgmap", map);
    CliRun generate = run(sdk, "examples", "-g", "-pkgmap", map);
    CliRun noMap = run(sdk, "examples", "-l", "pkg");

    assertEquals(0, list.code, list.err());
    assertTrue(list.out().endsWith("\n" + sdk.resolve("examples/app/app.slcp") + "\n" + sdk.resolve("examples/boot/boot.slcp")), list.out());
    assertEquals(0, print.code, print.err());
    assertTrue(print.out().contains("Package: demo_pkg\n  Quality: EVALUATION\n      Project: boot - " + sdk.resolve("examples/boot/boot.slcp")
        + "\n              - Board Compatibility: demo\n              - Part Compatibility: .*efx.*\n"
        + "              - Toolchain Compatibility: gcc\n"), print.out());
    assertEquals(0, generate.code, generate.err());
    assertTrue(Files.readString(sdk.resolve(".properties"))
        .contains("prop.file.templatesFile=demo_pkg_production_templates.xml demo_pkg_evaluation_templates.xml"));
    String templates = Files.readString(sdk.resolve("demo_pkg_production_templates.xml"));
    assertTrue(templates.contains("<descriptor name=\"demo_ws\" label=\"Demo Workspace\"><description>An application and its bootloader."
        + "</description><property key=\"namespace\" value=\"template.solution.uc\"/>"), templates);
    assertTrue(templates.contains("<property key=\"solutionProjects\" value=\"examples.app.app.slcp,examples.boot.boot.slcp\"/>"), templates);
    assertEquals(-1, noMap.code);
    assertTrue(noMap.err().contains("No package mapping file found or does not exist at " + sdk.resolve("examples_gendef.yml")), noMap.err());
  }
}
