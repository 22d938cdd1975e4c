/*
 * Runs adapter-pack commands through CliRun, or through UcCli.handleCliCommands with an explicit
 * provider list, and checks exit codes and output. The sdk helper writes a minimal SDK into the
 * temp directory. It holds one pack in tools/pack with an apack.json and a tool.sh script, so each
 * test picks the pack id, its functions and the script's output and exit status.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.uc.cli.internal.command.dynamic.IUcCliOperationProvider;
import com.pelnelio.uc.cli.internal.command.dynamic.adapterpack.UcCliAdapterPackOperationProvider;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcCliAdapterPackTest {

  @TempDir
  Path dir;

  /** An SDK (its .properties and .slcs) holding one adapter pack whose tool is a shell script. */
  private String sdk(String sdkId, String apackJson, String script) throws IOException {
    Path pack = Files.createDirectories(dir.resolve("sdk/tools/pack"));
    Files.writeString(dir.resolve("sdk/.properties"), "id=" + sdkId + "\nversion=1.0.0\nlabel=Test SDK\n");
    Files.writeString(dir.resolve("sdk/test.slcs"), "id: test_sdk\nlabel: Test SDK\nversion: 1.0.0\n");
    Files.writeString(pack.resolve("apack.json"), apackJson);
    // The pack's command runs tool.sh directly, so the script must be executable.
    Files.writeString(pack.resolve("tool.sh"), script).toFile().setExecutable(true);
    return dir.resolve("sdk").toString();
  }

  @Test
  void toolPathPacksAreListed() {
    // Each comma-separated --tool-path entry is listed as its own line, resolved against the
    // working directory.
    CliRun run = new CliRun(dir, "adapter-packs", "--tool-path", "a,b");

    assertEquals(0, run.code);
    assertTrue(run.out().contains("- " + dir.resolve("a") + "\n- " + dir.resolve("b") + "\n"), run.out());
  }

  @Test
  void sdkPacksAreListed() throws IOException {
    String sdk = sdk("listsdk", "{\"id\": \"lister\", \"functions\": []}", "");
    // The pack is found through the SDK passed with -s and listed as external.
    CliRun run = new CliRun(dir, "adapter-packs", "-s", sdk, "--tt");

    assertEquals(0, run.code, run.err());
    assertTrue(run.out().contains("- external: " + dir.resolve("sdk/tools/pack")), run.out());
  }

  @Test
  void zclConfiguratorVersionRunsTheTool() throws IOException {
    // The version function calls tool.sh with "v". The script echoes "zap v" and exits with 4, and
    // that code becomes the command's result.
    String sdk = sdk("zclsdk", "{\"id\": \"zclConfigurator\", \"functions\": [{\"type\": \"version\", \"command\": [\"tool.sh\", \"v\"]}]}",
        "#!/bin/sh\necho zap $1\nexit 4\n");
    CliRun run = new CliRun(dir, "zclConfigurator", "version", "-s", sdk);

    assertEquals(4, run.code);
    assertTrue(run.out().contains("zap v"), run.out());
    assertTrue(run.err().contains("Error running command. Exit code: 4"), run.err());
    // Without -s no SDK supplies the pack, so the command reports that no tool was found.
    assertTrue(new CliRun(dir, "zclConfigurator", "version").err().contains("No tool for 'zclConfigurator' found"));
  }

  @Test
  void cliFunctionsOfAPackAreCommands() throws IOException {
    String sdk = sdk("dynsdk", "{\"id\": \"Greeter\", \"functions\": [{\"type\": \"greet\", \"compatibility\": \"uc_cli\", "
        + "\"arguments\": [\"name\"], \"command\": [\"tool.sh\"]}]}", "#!/bin/sh\necho hello $*\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output and standard error share one buffer, so messages from both streams can be
    // checked in a single string.
    CliOutput feedback = new CliOutput(new CliSessionData(new PrintStream(out, true), new PrintStream(out, true), "test", false, 200),
        PersistedCliConfig.INSTANCE, dir, UcCoreLogger.baseLogger());
    ImmutableList<IUcCliOperationProvider> providers = ImmutableList.of(new UcCliAdapterPackOperationProvider());

    // The pack id "Greeter" is typed as "greeter". The declared argument "name", given as "-name
    // Bob", reaches the script as "--name Bob".
    assertEquals(0, UcCli.handleCliCommands(new String[] {"greeter", "greet", "-name", "Bob", "-s", sdk}, feedback, providers));
    assertTrue(out.toString().contains("hello --name Bob"), out.toString());
    // A function the pack doesn't declare makes the call return -1 and report the unmatched
    // argument.
    assertEquals(-1, UcCli.handleCliCommands(new String[] {"greeter", "wave", "-s", sdk}, feedback, providers));
    assertTrue(out.toString().contains("Unmatched arguments from index 1: 'wave'"), out.toString());
  }
}
