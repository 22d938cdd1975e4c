package ralvilin;

import slc.launcher.SlcCmdRunner;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;

public class EntryPoint
{
   public static void main(final String[] args) {
      // Telemetry is enabled before the run and shut down after it, whether it returns or throws.
      JavaLauncherTelemetryUtils.enableOtIfRequested();
      int exitCode;
      try {
         exitCode = new SlcCmdRunner().run(args);
      } finally {
         JavaLauncherTelemetryUtils.shutdown();
      }
      System.exit(exitCode);
   }
}
