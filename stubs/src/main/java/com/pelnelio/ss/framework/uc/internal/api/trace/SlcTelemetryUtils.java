// Stand-in for the host platform: holds the OpenTelemetry instance the CLI injects and gives its tracer.
package com.pelnelio.ss.framework.uc.internal.api.trace;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

public final class SlcTelemetryUtils {
    private static final String TRACER_NAME = "com.pelnelio.ss.framework.uc.core";
    private static volatile OpenTelemetry openTelemetry = OpenTelemetry.noop();

    private SlcTelemetryUtils() {
    }

    public static void injectOpenTelemetryInstance(OpenTelemetry instance) {
        openTelemetry = instance != null ? instance : OpenTelemetry.noop();
    }

    public static Tracer slcCoreTracer() {
        return openTelemetry.getTracer(TRACER_NAME);
    }
}
