/*
 * Checks that the launcher's trace context reaches the CLI in both ways the CLI is started. The
 * first test makes a span current, injects its context into a JSON payload for daemon mode and
 * into -D arguments for direct mode. It then extracts each with SlcCliTelemetryConfigure and
 * compares trace ids. The second test runs the CLI script with OpenTelemetry autoconfiguration and
 * a logging exporter, and looks for the command arguments on the launch span.
 */
package slc.launcher.instrumented;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JavaVMArgumentGetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JsonPayloadArgumentGetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.SlcCliTelemetryConfigure;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

class JavaLauncherTelemetryUtilsTest {

  @Test
  void theLaunchersTraceReachesTheCliThroughJvmArgumentsAndThePayload() {
    // A local SDK with a W3C trace-context propagator, built but not registered globally.
    OpenTelemetry telemetry = OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder().build())
        .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance())).build();
    Span launcher = telemetry.getTracer("test").spanBuilder("java-launcher-execution").startSpan();
    JSONObject payload = new JSONObject();
    List<String> vmArgs = new ArrayList<>();
    // Neither inject call is given the span, so it is made current for them.
    try (Scope scope = launcher.makeCurrent()) {
      JavaLauncherTelemetryUtils.injectContextInJson(payload);
      JavaLauncherTelemetryUtils.injectContextInVmArgs(vmArgs);
    } finally {
      launcher.end();
    }
    // The trace id stays readable after the span has ended.
    String traceId = launcher.getSpanContext().getTraceId();

    // Daemon mode: the payload's keys
    assertEquals(traceId, Span.fromContext(
        SlcCliTelemetryConfigure.extractContext(telemetry, payload, JsonPayloadArgumentGetter.instance())).getSpanContext().getTraceId());

    // Direct mode: the started process's -D arguments
    assertTrue(vmArgs.get(0).startsWith("-D" + SlcCliTelemetryConfigure.OPENTELEMETRY_CONTEXT_PREFIX + ".traceparent="));
    // Turns each -Dkey=value into a system property: the key runs from index 2 to the first =, and
    // the value is the rest, so an = inside the value is kept.
    vmArgs.forEach(arg -> System.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)));
    try {
      assertEquals(traceId, Span.fromContext(
          SlcCliTelemetryConfigure.extractContext(telemetry, null, JavaVMArgumentGetter.instance())).getSpanContext().getTraceId());
    } finally {
      // Cleared in finally so the properties do not leak into other tests in the same JVM.
      vmArgs.forEach(arg -> System.clearProperty(arg.substring(2, arg.indexOf('='))));
    }
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void theCliLaunchSpanRecordsTheCommandArguments() throws Exception {
    ProcessBuilder cli = new ProcessBuilder(Path.of("stubs/bin/slc-cli/slc-cli").toString(), "-vm", "java", "configuration", "-e",
        "--launcher.appendVmargs", "-vmargs", "-Duser.home=" + System.getProperty("user.home")).redirectErrorStream(true);
    // Global autoconfiguration with the logging exporter prints finished spans to the process
    // output, while metrics and logs stay off; SLC_BUILD_DIR points at the folder above the
    // compiled classes.
    cli.environment().putAll(Map.of("OTEL_JAVA_GLOBAL_AUTOCONFIGURE_ENABLED", "true", "OTEL_TRACES_EXPORTER", "logging",
        "OTEL_METRICS_EXPORTER", "none", "OTEL_LOGS_EXPORTER", "none", "SLC_BUILD_DIR",
        Path.of(JavaLauncherTelemetryUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent().toString()));
    Process process = cli.start();
    // Reading all output before waitFor keeps the pipe from filling and blocking the process.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), output);
    // The launch span's attribute lists only the command arguments, without the launcher and VM
    // options.
    assertTrue(output.contains("cmd-args-unordered={application.args=[configuration, -e]}"), output);
  }
}
