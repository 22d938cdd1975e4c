package slc.launcher.instrumented;

import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.SlcCliTelemetryConfigure;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;

import java.util.List;

import org.json.JSONObject;

import slc.launcher.utils.SlcDefaultLogger;

/** The launcher's telemetry: off (no-op) unless OpenTelemetry is enabled by its system property or variable. */
public final class JavaLauncherTelemetryUtils {

  private static final String TRACER_NAME = "slc.launcher";

  private static OpenTelemetry telemetry = OpenTelemetry.noop();

  private JavaLauncherTelemetryUtils() {
  }

  /** Turns telemetry on if {@link SlcCliTelemetryConfigure#isOtEnabled()}. */
  public static void enableOtIfRequested() {
    if (SlcCliTelemetryConfigure.isOtEnabled()) {
      telemetry = SlcCliTelemetryConfigure.initialiseForSlcCliCore(SlcDefaultLogger.instance().toLogger());
    }
  }

  /** @return the launcher's tracer (no-op while telemetry is off) */
  public static Tracer launcherCoreTracer() {
    return telemetry.getTracer(TRACER_NAME);
  }

  /** Adds the current trace context to the daemon payload as W3C "traceparent"/"tracestate" keys. */
  public static void injectContextInJson(JSONObject payload) {
    W3CTraceContextPropagator.getInstance().inject(Context.current(), payload, (json, key, value) -> json.put(key, value));
  }

  /** Adds the current trace context to a started SLC process's JVM arguments: -Dslc.ot.context.&lt;key&gt;=&lt;value&gt;. */
  public static void injectContextInVmArgs(List<String> vmArgs) {
    W3CTraceContextPropagator.getInstance().inject(Context.current(), vmArgs,
        (args, key, value) -> args.add("-D" + SlcCliTelemetryConfigure.OPENTELEMETRY_CONTEXT_PREFIX + "." + key + "=" + value));
  }

  /** Flushes and ends the telemetry. */
  public static void shutdown() {
    SlcCliTelemetryConfigure.shutdown(telemetry);
  }

}
