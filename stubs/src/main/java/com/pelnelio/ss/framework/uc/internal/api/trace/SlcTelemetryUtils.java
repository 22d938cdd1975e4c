// Stand-in for the host platform: holds the OpenTelemetry instance the CLI injects and gives its tracer.
package com.pelnelio.ss.framework.uc.internal.api.trace;

import com.pelnelio.ss.platform.api.analytics.core.AnalyticsService;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The UC core's tracer. The host measures the UC core's performance through it: each of its spans (a command's setup
 * and execution, a launch) is sent to the host's analytics as a performance event when it ends, whether telemetry is
 * on or not.
 */
public final class SlcTelemetryUtils {
    private static final String TRACER_NAME = "com.pelnelio.ss.framework.uc.core";
    private static volatile OpenTelemetry openTelemetry = OpenTelemetry.noop();

    private SlcTelemetryUtils() {
    }

    public static void injectOpenTelemetryInstance(OpenTelemetry instance) {
        openTelemetry = instance != null ? instance : OpenTelemetry.noop();
    }

    public static Tracer slcCoreTracer() {
        Tracer tracer = openTelemetry.getTracer(TRACER_NAME);
        return spanName -> measured(SpanBuilder.class, tracer.spanBuilder(spanName), spanName, 0);
    }

    /** The target, except that a started span is measured and its end is sent to the analytics. */
    private static <T> T measured(Class<T> type, T target, String spanName, long startMillis) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getName().equals("startSpan")) {
                return measured(Span.class, (Span) result, spanName, System.currentTimeMillis());
            }
            if (type == Span.class && method.getName().equals("end")) {
                AnalyticsService.performanceEvent(spanName, startMillis, System.currentTimeMillis() - startMillis);
            }
            return result == target ? proxy : result;
        }));
    }
}
