package ralvilin;

import slc.launcher.SlcCmdRunner;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;

public class EntryPoint
{
   public static void main(final String[] args) {
      // Telemetry is enabled before the run and shut down after it returns.
      JavaLauncherTelemetryUtils.enableOtIfRequested();
      int exitCode = new SlcCmdRunner().run(args);
      JavaLauncherTelemetryUtils.shutdown();
      System.exit(exitCode);
   }
}
