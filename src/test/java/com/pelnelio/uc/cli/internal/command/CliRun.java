package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** One command run through UcCli as the application runs it, with its output kept. */
final class CliRun {

  final int code;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  CliRun(Path workingDirectory, String... args) {
    CliOutput feedback = new CliOutput(
        new CliSessionData(new PrintStream(out, true), new PrintStream(err, true), "test", false, 200),
        PersistedCliConfig.INSTANCE, workingDirectory, UcCoreLogger.baseLogger());
    code = UcCli.instance().doCommand(args, feedback);
  }

  /** The command with "--tt -s sdk" after its own arguments: the SDK trusted for this command alone. */
  static CliRun trusting(Path workingDirectory, Path sdk, String... args) {
    String[] all = java.util.Arrays.copyOf(args, args.length + 3);
    all[args.length] = "--tt";
    all[args.length + 1] = "-s";
    all[args.length + 2] = sdk.toString();
    return new CliRun(workingDirectory, all);
  }

  String out() {
    return out.toString(StandardCharsets.UTF_8);
  }

  String err() {
    return err.toString(StandardCharsets.UTF_8);
  }
}
