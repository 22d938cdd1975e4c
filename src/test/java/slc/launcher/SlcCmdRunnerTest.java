/*
 * Runs the launcher in direct mode against a script named slc-cli in the temp folder. The test
 * checks the exact argument list the script receives and that the script's exit code is returned.
 */
package slc.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.SlcDefaultLogger;

class SlcCmdRunnerTest {

  @TempDir
  Path dir;

  @Test
  @EnabledOnOs(OS.LINUX)
  void directLaunchPassesTheCliArgumentsAndReturnsTheExitCode() throws Exception {
    // A fake host launcher: records its arguments and fails with 7.
    Path hostLauncher = Files.writeString(dir.resolve("slc-cli"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$(dirname \"$0\")/args.txt\"\nexit 7\n");
    // Without the execute bit the launcher could not start the script.
    hostLauncher.toFile().setExecutable(true);
    SlcCliContext context = new SlcCliContext(dir, dir, SlcDefaultLogger.instance());

    // Options before the command belong to the launcher and are not passed on; the -noColour after
    // generate belongs to the command and is passed through unchanged. -ignoreTerminalWidth yields
    // the width 80 and -noColour the false colour flag in the expected VM arguments.
    int exitCode = new SlcCmdRunner().runCommand(new String[] {"-slcCliLocation", dir.toString(), "-noColour",
        "-ignoreTerminalWidth", "generate", "-d", "out", "-noColour"}, context);

    assertEquals(7, exitCode);
    String java = Path.of(System.getProperty("java.home")).resolve("bin/java").toString();
    assertEquals(List.of("-vm", java, "generate", "-d", "out", "-noColour", "--launcher.appendVmargs", "-vmargs",
        "-Duc.workingdirectory=" + dir, "-Dslc_consolewidth=80", "-Dslc_consolecolour=false"),
        Files.readAllLines(dir.resolve("args.txt")));
  }
}
