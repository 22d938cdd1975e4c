/*
 * Runs the interactive console as a separate JVM on a copy of test resources console/, pipes typed
 * lines into its standard input, and checks the screen text it prints. Before each test,
 * copyConsoleFiles fills a fresh temporary directory. console() then starts the process there,
 * with user.home pointed at a private home folder, so any configuration the console saves stays
 * inside that directory. configurationIsRestoredAtTheNextStart depends on its two console runs
 * sharing that one home folder within a test, while separate tests never share it.
 */
package com.pelnelio.uc.cli.interactive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelnelio.uc.cli.interactive.internal.UCInteractiveApplication;

/** The commands of the uc> console typed at its prompt, on the SDK and project of test resources console/. */
class InteractiveCommandsTest {

  @TempDir
  Path dir;

  /**
   * Created anew for each test, so two console runs in one test see the same saved configuration,
   * and no other test does.
   */
  private Path home;

  @BeforeEach
  void copyConsoleFiles() throws Exception {
    home = Files.createDirectory(dir.resolve("home"));
    // Path.of on the resource URI works only while the test resources are plain files on disk, not
    // packed in an archive.
    Path from = Path.of(getClass().getResource("/console").toURI());
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk lists a directory before its contents, so each parent folder is created before
      // the files inside it are copied. The walk's root comes first and relativizes to an empty
      // path, which resolves to dir itself.
      for (Path file : files.toList()) {
        Path to = dir.resolve(from.relativize(file).toString());
        // This check skips the root, because dir already exists and copying onto it would fail.
        if (!Files.exists(to)) {
          Files.copy(file, to);
        }
      }
    }
  }

  /** The console's screen (colours taken out) after the lines were typed and the input ended. */
  private String console(String... lines) throws Exception {
    // The console runs with the test's own java binary and classpath. Its working directory is the
    // temp folder, so relative arguments such as "sdk" or "project/app.slcp" resolve there.
    // Standard error is discarded, so only standard output is checked.
    Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), UCInteractiveApplication.class.getName())
        .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Closing the stream ends the console's input after the last line, so the process can finish
    // even if no command stops it.
    try (OutputStream in = console.getOutputStream()) {
      in.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
    }
    // The output is read to its end before waiting, so a console that prints more than a pipe
    // holds doesn't block forever.
    String out = new String(console.getInputStream().readAllBytes(), UTF_8);
    // Every session must end within 60 seconds and exit with 0, even when some commands inside it
    // failed.
    assertTrue(console.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, console.exitValue());
    // Strips CSI sequences (ESC, '[', parameters, one letter) and the ESC= / ESC> keypad switches.
    // For example, "ESC[31mError ESC[0m" becomes "Error ". Carriage returns are dropped too, so
    // the expected text uses only "\n".
    return out.replaceAll("\u001B\\[[0-9;?]*[a-zA-Z]|\u001B[=>]", "").replace("\r", "");
  }

  @Test
  void sdkCommands() throws Exception {
    // The editor writes more than a pipe holds before it records the file it was given.
    Files.writeString(dir.resolve("editor.sh"), "#!/bin/sh\nseq 20000 && echo \"$1\" > opened.txt\n");
    // The console can launch the script only if it is executable.
    dir.resolve("editor.sh").toFile().setExecutable(true);
    // A source file at the SDK's root and an include folder with two headers.
    Files.writeString(dir.resolve("sdk/hdr.slcc"), "id: hdr\nlabel: Headers\nsource:\n  - path: main.c\n"
        + "include:\n  - path: hdr\n    file_list:\n      - path: a.h\n      - path: b.h\n");
    // The order matters. The first "sdk" and "examine app" run before any SDK is loaded. "sdk
    // nowhere" fails before "sdk sdk" loads the copy. "editor -current" runs once after the path
    // is set and once after it is cleared, which gives the two answers checked below.
    String out = console("sdk", "examine app", "help find", "help nope", "nope", "sdk nowhere", "sdk sdk", "sdk", "reload",
        "validate sdk/app/app.slcc", "validate nope.slcc", "examine app", "examine nope", "examine gpio", "examine hdr",
        "filter tag=serial", "find gp", "find -provides logger", "find -requires uart", "find -tag driver",
        "find -template_file app_init", "find -template_contribution event", "find -bogus x",
        "editor -supported", "editor -set path " + dir.resolve("editor.sh"), "editor -current", "editor gpio", "editor nope",
        "editor -clear path", "editor -current", "exit");
    // A leading "uc> " ties an answer to the prompt it follows, since the typed commands
    // themselves don't appear in the checked text.
    assertTrue(out.contains("uc> No Framework Loaded\n"), out);
    assertTrue(out.contains("uc> A framework needs to be loaded.\n"), out);
    assertTrue(out.contains("find components based on a basic text-match query. \ntype 'find' and some text"), out);
    assertTrue(out.contains("Unknown command nope\n"), out);
    assertTrue(out.contains("Unknown command 'nope'. Type 'help' for list of commands.\n"), out);
    // The relative name "nowhere" is reported as resolved against the working directory.
    assertTrue(out.contains("The sdk could not be loaded.\nNo sdk found at " + dir.resolve("nowhere") + "\n"), out);
    assertTrue(out.contains("uc> Loaded console_sdk\nuc> console_sdk\n"), out);
    assertTrue(out.contains("Reloaded console_sdk\n"), out);
    assertTrue(out.contains("--- Results for app --- \n No issues detected\n"), out);
    assertTrue(out.contains(dir.resolve("nope.slcc") + " not found.\n"), out);
    assertTrue(out.contains("--------- app---------: \nThe application's main loop.\n"), out);
    assertTrue(out.contains("Template Contrib: event_handler: app_init\n"), out);
    assertTrue(out.contains("Component nope not in framework.\n"), out);
    // Each source is listed by its path inside the SDK, followed by its absolute path in brackets.
    assertTrue(out.contains("Sources         :  - driver/gpio/src/gpio.c [ " + dir.resolve("sdk/driver/gpio/src/gpio.c") + " ]\n"), out);
    // The hdr component written above gives a source at the SDK root and one include folder with
    // its two headers, joined with ", ".
    assertTrue(out.contains("Sources         :  - main.c [ " + dir.resolve("sdk/main.c") + " ]\nIncludes        : Dirs: [ "
        + dir.resolve("sdk/hdr") + " ] a.h, b.h\n"), out);
    assertTrue(out.contains("uc> uart \n"), out);
    assertTrue(out.contains("uc> gpio \n"), out);
    // Result ids are padded to the longest id, plus one space. log_rtt has 7 characters and
    // log_uart has 8, which gives "log_rtt  " and "log_uart ".
    assertTrue(out.contains("uc> log_rtt  \nlog_uart \n"), out);
    assertTrue(out.contains("uc> log_uart \n"), out);
    assertTrue(out.contains("uc> gpio \nuart \n"), out);
    assertTrue(out.contains("uc> app \n"), out);
    // The prompt right after app shows that app is the only match for that query.
    assertTrue(out.contains("uc> app \nuc> "), out);
    assertTrue(out.contains("-bogus is either not recognised metadata"), out);
    assertTrue(out.contains("Known Supported Apps: \nAtom, Notepad++\n"), out);
    assertTrue(out.contains("Current editor: " + dir.resolve("editor.sh") + "\n"), out);
    assertTrue(out.contains("Cannot open editor: no component found for nope\n"), out);
    assertTrue(out.contains("Path cleared.\nuc> Current editor: none\n"), out);
    // The script records its argument only after printing 20000 lines, so this polls up to 50
    // times at 100 ms, about 5 seconds, for the file.
    Path opened = dir.resolve("opened.txt");
    for (int i = 0; i < 50 && !Files.exists(opened); i++) {
      Thread.sleep(100);
    }
    // "editor gpio" must hand the editor the absolute path of the gpio component's .slcc file.
    assertEquals(dir.resolve("sdk/driver/gpio/gpio.slcc").toString(), Files.readString(opened).trim());
  }

  @Test
  void projectCommands() throws Exception {
    // "select gpio" and "project" run before any project is loaded. "generate" runs once with
    // defaults and again after toolchain and output types are set. "generate out" writes into out,
    // and the two clears bring the defaults back.
    String out = console("sdk sdk", "select gpio", "project", "project nope.slcp", "project project/app.slcp", "project",
        "summary", "issues", "show_available toolchains project_types", "show_available bogus", "validate_project",
        "summary", "select nope", "select device_efx", "summary", "deselect uart", "summary -dependencies", "save",
        "generate", "generate -set toolchain gcc", "generate -set output_types makefile", "generate",
        "generate out", "generate -clear toolchain", "generate -clear output_types", "generate", "generate -bogus", "quit");
    assertTrue(out.contains("uc> Loaded console_sdk\nuc> A framework and project needs to be loaded.\n"), out);
    assertTrue(out.contains("uc> No project loaded\n"), out);
    assertTrue(out.contains("Could not load project: Cannot load project file that doesn't exist: " + dir.resolve("nope.slcp")), out);
    assertTrue(out.contains("Project loaded! app\nuc> Loaded app\nuc> app  \nuart \n"), out);
    assertTrue(out.contains("uc> app requires logger, which nothing provides \n"), out);
    // The toolchain is listed by its full id, while later commands pass "gcc" and CliGenerator
    // adds the "toolchain_" prefix.
    assertTrue(out.contains("Available Toolchains: toolchain_gcc\n"), out);
    assertTrue(out.contains("Available types: \n - makefile [makefile, gcc]\n"), out);
    assertTrue(out.contains("bogus not recognised. Only toolchains, project_types allowed.\n"), out);
    assertTrue(out.contains("Validation shows easily correctable autoselections\n"), out);
    assertTrue(out.contains(" == Dependencies brought in ==\nSelected   : log_uart\n"), out);
    assertTrue(out.contains("uc> nope does not exist\nuc> "), out);
    // Once "select device_efx" changes the project, the prompt gains a leading '*'. After "save"
    // it is "uc> " again.
    assertTrue(out.contains("uc> nope does not exist\nuc> *uc> "), out);
    // Padding example: device_efx has 10 characters, so app becomes "app" plus 8 spaces and
    // log_uart gets 3 spaces.
    assertTrue(out.contains("*uc> *uc> app        \nlog_uart   \ndevice_efx \n"), out);
    assertTrue(out.contains("Saved to " + dir.resolve("project/app.slcp") + "\nuc> "), out);
    String saved = Files.readString(dir.resolve("project/app.slcp"));
    // The saved project keeps the auto-selected log_uart and the added device_efx, and drops uart
    // after "deselect uart".
    assertTrue(saved.contains("- id: log_uart\n- id: device_efx\n") && !saved.contains("- id: uart\n"), saved);
    assertTrue(out.contains(" Output Types: makefile\n Toolchain   : gcc\n"), out);
    assertTrue(out.contains("Found valid toolchain component toolchain_gcc for gcc\n"), out);
    // The relative "out" is printed resolved against dir, and makefile matches a project type
    // keyword as CliGenerator reports.
    assertTrue(out.contains("Generation location: " + dir.resolve("out") + "\nFound valid project type for makefile\n"), out);
    assertTrue(Files.exists(dir.resolve("out/app.project.mak")), out);
    // After both clears, the summary shows all output types and no toolchain again.
    assertTrue(out.contains(" Output Types: All\n Toolchain   : None Selected\n"), out);
    assertTrue(out.contains("Unknown command -bogus\n"), out);
  }

  @Test
  void configurationIsRestoredAtTheNextStart() throws Exception {
    // The first "configuration project" fails because no SDK is saved yet. It succeeds after
    // "configuration sdk sdk" has stored the framework location.
    String first = console("configuration project project/app.slcp", "configuration sdk sdk",
        "configuration project project/app.slcp", "configuration bogus", "configuration", "exit");
    assertTrue(first.contains("because there is no configured framework."), first);
    assertTrue(first.contains("Framework Location Saved\n"), first);
    assertTrue(first.contains("Project loaded! app\nProject location saved to configuration!"), first);
    assertTrue(first.contains("Unrecognised configuration option 'bogus'\n"), first);
    assertTrue(first.contains("sdk                         : " + dir.resolve("sdk") + "\n"), first);

    String second = console("configuration sdk", "configuration project", "quit");
    // The second run shares the first run's home, so the saved SDK and project load before the
    // first prompt appears.
    assertTrue(second.startsWith("Loaded console_sdk\nLoaded project app\n"), second);
    assertTrue(second.contains("Clearing sdk configuration (this does not unload the current sdk)\nRemoving " + dir.resolve("sdk")), second);
    List<String> config = Files.readAllLines(home.resolve(".uc/cli/cli.config"));
    // Typing "configuration sdk" or "configuration project" with no value removes that entry from
    // home's cli.config.
    assertFalse(config.stream().anyMatch(line -> line.startsWith("sdk") || line.startsWith("project")), config.toString());
  }
}
