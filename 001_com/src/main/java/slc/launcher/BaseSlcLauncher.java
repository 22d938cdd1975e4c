package slc.launcher;

import com.pelnelio.java.utils.HostUtils;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TextUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.jansi.AnsiConsole;

import slc.launcher.context.SlcCliArgs;
import slc.launcher.context.SlcCliContext;
import slc.launcher.context.SlcTimer;
import slc.launcher.utils.VerifyJvm;

public abstract class BaseSlcLauncher implements ISlcLauncher {

  public static final String SLC_NAME_BASE = "slc-cli";

  protected final SlcCliContext context;
  protected final SlcCliArgs slcArgs;

  protected BaseSlcLauncher(SlcCliContext context) {
    this.context = context;
    this.slcArgs = context.args();
  }

  /**
   *
   * @return the width of the terminal if {@link SlcCliArgs#ignoreTerminalWidth} is not set and the width is known.
   *         Otherwise, return -1.
   */
  protected int terminalWidth() {
    if (!slcArgs.ignoreTerminalWidth) {
      int width = AnsiConsole.getTerminalWidth();
      if (width <= 0) {
        return -1;
      }
      return width;
    } else {
      return -1;
    }
  }

  protected Path getSlcBinLoc() {
    String slcInputLoc = slcArgs.slcCliLocation;
    if (TextUtils.isEmpty(slcInputLoc)) {
      slcInputLoc = "bin/" + SLC_NAME_BASE;
    }
    return context.resolveInstallationPath(slcInputLoc);

  }

  protected File getSlcLaunchLoc() {
    final Path slcBinLoc = getSlcBinLoc();
    Path defaultSlcLoc = slcBinLoc.resolve(SLC_NAME_BASE);
    if (HostUtils.isOSX()) {
      defaultSlcLoc = slcBinLoc.resolve(SLC_NAME_BASE + ".app").resolve("Contents/MacOS/").resolve(SLC_NAME_BASE);
    } else if (HostUtils.isWindows()) {
      defaultSlcLoc = slcBinLoc.resolve(SLC_NAME_BASE + "c.exe");
    } else if (!HostUtils.isLinux()) {
      context.print("Unhandled OS: assuming Linux naming rules.");
    }

    context.debugPrint("Launching " + defaultSlcLoc);
    return defaultSlcLoc.toFile();

  }

  /**
   * @return the first set of arguments that will be launched prior to any arguments parsed by the slcd daemon.
   */
  protected List<String> launchArgs() {
    final List<String> launchArgs = new ArrayList<>();
    launchArgs.add(getSlcLaunchLoc().getAbsolutePath());

    launchArgs.add("-vm");
    launchArgs.add(getJvmLocation());

    launchArgs.addAll(slcArgs.slcCmds);

    launchArgs.add("--launcher.appendVmargs");
    launchArgs.add("-vmargs");
    launchArgs.add("-Duc.workingdirectory=" + getWorkingDirArg(context));

    return launchArgs;
  }

  protected String getJvmLocation() {
    SlcTimer timer = context.timer("Verifying JVM");
    Pair<String, Boolean> jvm = findJvm();
    VerifyJvm.verifyJvm(context, jvm.first, jvm.second);
    timer.done();
    return jvm.first;
  }

  /**
   * User overridden Java location > java.home of the running JVM
   *
   * @return The Java that launch will try to use, and whether it was provided by the user. After selection, it will
   *         then verify the runtime works before launching the slcd server.
   */
  protected Pair<String, Boolean> findJvm() {
    final String javaExe = HostUtils.isWindows() ? "java.exe" : "java";

    String javaHome = null;
    Boolean externalJvm = false;

    // Anything provided by -javaLocation is used as a Java location.
    if (TextUtils.hasContent(slcArgs.slcJavaLocation)) {
      externalJvm = true;
      Path javaPath = context.resolvePath(slcArgs.slcJavaLocation);
      javaHome = javaPath.toString();

      // Points directly at the Java executable: use it as is.
      if (javaExe.equals(javaPath.getFileName().toString())) {
        return new Pair<>(javaPath.toString(), externalJvm);
      }
    }

    // User did not provide a Java location through -javaLocation: use the running JVM's home.
    if (TextUtils.isEmpty(javaHome)) {
      javaHome = System.getProperties().getProperty("java.home");
    }

    if (TextUtils.isEmpty(javaHome)) {
      throw new IllegalStateException("Failed to find java runtime location!");
    }

    // Concatenate the Java Home and the Java EXE.
    return new Pair<>(Path.of(javaHome).resolve("bin/").resolve(javaExe).toString(), externalJvm);
  }

  private String getWorkingDirArg(SlcCliContext context) {
    return context.workingDirectory().toString();
  }

}
