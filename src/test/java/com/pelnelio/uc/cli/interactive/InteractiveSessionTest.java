package com.pelnelio.uc.cli.interactive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.pelnelio.uc.cli.interactive.internal.CoreOperations;
import com.pelnelio.uc.cli.interactive.internal.UCInteractiveApplication;
import com.pelnelio.uc.cli.interactive.operation.Operation;

class InteractiveSessionTest {

  @TempDir
  Path dir;

  // The session ends on 'quit' and at the end of input alike.
  @ParameterizedTest
  @ValueSource(strings = {"help\npwd\nquit\n", "help\npwd\n"})
  void helpPwdAndQuitAnswerAtTheConsolePrompt(String input) throws Exception {
    // The console as its start script runs it, typed into from a pipe (JLine falls back to a dumb terminal).
    Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
        UCInteractiveApplication.class.getName())
        .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream in = console.getOutputStream()) {
      in.write(input.getBytes(UTF_8));
    }
    String out = new String(console.getInputStream().readAllBytes(), UTF_8).replace("\r", "");

    assertTrue(console.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, console.exitValue());
    assertTrue(out.contains("uc> "), out);
    // help: every command id, in the registry's order, between the header and the exit hint.
    String ids = Arrays.stream(CoreOperations.coreOperations()).map(Operation::id).collect(Collectors.joining("\n"));
    assertTrue(out.contains("Commands available at this level: \n" + ids + "\nYou may exit with 'exit' or 'quit' at any time.\n"), out);
    // pwd: the session's working directory.
    assertTrue(out.contains(dir.toRealPath() + "\n"), out);
  }
}
