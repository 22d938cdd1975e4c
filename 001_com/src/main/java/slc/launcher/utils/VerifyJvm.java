package slc.launcher.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import slc.launcher.context.SlcCliContext;

/** Checks that a Java runtime starts and is recent enough to run SLC. */
public final class VerifyJvm {

  /** The oldest Java feature release SLC runs on */
  public static final int MINIMUM_JAVA_VERSION = 17;

  /** The version in the first line of "java -version", e.g. openjdk version "17.0.12" or java version "1.8.0_401" */
  private static final Pattern VERSION = Pattern.compile("version \"([0-9]+)(?:\\.([0-9]+))?[^\"]*\"");

  private VerifyJvm() {
  }

  /**
   * Runs "javaExe -version" and refuses a runtime that does not start or is older than {@value #MINIMUM_JAVA_VERSION}.
   *
   * @param context
   *          the CLI context
   * @param javaExe
   *          the Java executable
   * @param externalJvm
   *          whether the user gave the runtime (-javaLocation)
   * @throws InvalidJvmException
   *           if the runtime cannot be used; the message has been printed
   */
  public static void verifyJvm(SlcCliContext context, String javaExe, Boolean externalJvm) {
    final String source = externalJvm ? "The Java runtime given with -javaLocation" : "The Java runtime";
    final String output;
    final int exitValue;
    try {
      final Process process = new ProcessBuilder(javaExe, "-version").redirectErrorStream(true).start();
      output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
      exitValue = process.waitFor();
    } catch (IOException e) {
      throw refuse(context, source + " (" + javaExe + ") could not be started: " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw refuse(context, source + " (" + javaExe + ") could not be checked: interrupted.");
    }

    final Matcher version = VERSION.matcher(output);
    if (exitValue != 0 || !version.find()) {
      throw refuse(context, source + " (" + javaExe + ") does not work: " + output.strip());
    }

    // Before Java 9 the feature release is the second number: 1.8.0 is Java 8.
    int feature = Integer.parseInt(version.group(1));
    if (feature == 1 && version.group(2) != null) {
      feature = Integer.parseInt(version.group(2));
    }
    if (feature < MINIMUM_JAVA_VERSION) {
      throw refuse(context, source + " (" + javaExe + ") is Java " + feature + ", but SLC needs Java "
          + MINIMUM_JAVA_VERSION + " or newer.");
    }
    context.debugPrint("Java " + feature + " at " + javaExe);
  }

  private static InvalidJvmException refuse(SlcCliContext context, String message) {
    context.printErr(message);
    return new InvalidJvmException(message);
  }

  /** The Java runtime cannot run SLC; the launcher ends with {@link SlcExitCodes#INVALID_JVM}. */
  public static final class InvalidJvmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    InvalidJvmException(String message) {
      super(message);
    }

    /** @return the exit code the launcher ends with */
    public ISlcExitCode exitCode() {
      return SlcExitCodes.INVALID_JVM;
    }
  }

}
