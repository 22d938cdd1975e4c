package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import com.pelnelio.java.utils.enums.Severity;
import com.pelnelio.java.utils.log.ILogger;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.exporter.jaeger.JaegerGrpcSpanExporter;
import io.opentelemetry.exporter.logging.LoggingMetricExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.concurrent.TimeUnit;

public final class SlcCliTelemetryConfigure {

    public static final String OPENTELEMETRY_CONTEXT_PREFIX = "slc.ot.context";
    public static final String OPENTELEMETRY_CONTEXT_PARENT_TRACE = OPENTELEMETRY_CONTEXT_PREFIX + ".parentid";
    private static final String TRACE_EXPORTER_CHOICE = "otel.traces.exporter";
    private static final String TRACE_EXPORTER_CHOICE_JAEGER = "jaeger";
    private static final String JAEGER_ENDPOINT = "otel.exporter.jaeger.endpoint";
    private static final String JAEGER_TIMEOUT_MILLISECONDS = "otel.exporter.jaeger.timeout";

    private SlcCliTelemetryConfigure() {
    }

    /**
     * Builds an SDK instance without registering it globally. Any Throwable, including Errors, is
     * logged and answered with the GlobalOpenTelemetry instance instead.
     */
    public static OpenTelemetry initialiseForSlcCliCore(ILogger logger) {
        try {
            SlcData hostData = SlcData.get();

            // The host attributes are merged over the SDK default resource, so on a key clash the
            // host values win.
            Resource slcResource = Resource.getDefault()
                    .merge(Resource.create(Attributes.builder()
                            .put(ResourceAttributes.SERVICE_NAME, "silicon-labs-configurator")
                            .put(ResourceAttributes.OS_NAME, hostData.osName())
                            .put(ResourceAttributes.OS_TYPE, hostData.osType())
                            .put(ResourceAttributes.OS_VERSION, hostData.osVersion())
                            .put("javaVersion", hostData.javaVersion())
                            .put("architecture", hostData.osArchitecture())
                            .put("machineCpu", hostData.machineCpu())
                            .put("maxHeap", hostData.maxHeap())
                            .build()));
            // The tracer provider is null unless the exporter property selects jaeger; then
            // setTracerProvider is skipped and the builder keeps its own default.
            SdkTracerProvider traceProvider = determineTraceProvider(slcResource,logger);
            SdkMeterProvider meterProvider = determineMeterProvider(slcResource);
            ContextPropagators contextPropagator = ContextPropagators.create(W3CTraceContextPropagator.getInstance());

            OpenTelemetrySdkBuilder telemetryBuilder = OpenTelemetrySdk.builder();
            if (traceProvider != null) {
                telemetryBuilder.setTracerProvider(traceProvider);
            }
            if (meterProvider != null) {
                telemetryBuilder.setMeterProvider(meterProvider);
            }
            if (contextPropagator != null) {
                telemetryBuilder.setPropagators(contextPropagator);
            }

            return telemetryBuilder.build();
        } catch (Throwable t) {
            logger.log(Severity.ERROR, "An exception occurred attempting to initialise custom open telemetry: " + t.getMessage(), t);
            return GlobalOpenTelemetry.get();
        }
    }

    /**
     * With no getter the carrier is ignored and the current context is returned unchanged.
     */
    public static <T> Context extractContext(OpenTelemetry telemetry, T carrier, TextMapGetter<T> retrieval) {
        if (retrieval != null) {
            return telemetry.getPropagators().getTextMapPropagator().extract(Context.current(), carrier, retrieval);
        } else {
            return Context.current();
        }
    }

    /**
     * Only OpenTelemetrySdk instances are stopped. Each provider waits at most two seconds, so
     * this can block for about six seconds in total.
     */
    public static void shutdown(OpenTelemetry tel) {
        if (tel instanceof OpenTelemetrySdk) {
            OpenTelemetrySdk telSdk = (OpenTelemetrySdk)tel;
            telSdk.getSdkLoggerProvider().shutdown().join(2, TimeUnit.SECONDS);
            telSdk.getSdkTracerProvider().shutdown().join(2, TimeUnit.SECONDS);
            telSdk.getSdkMeterProvider().shutdown().join(2, TimeUnit.SECONDS);
        }
    }

    private static void logPropertyException(ILogger logger, String param, String raw, String expectation, Exception e) {
        logger.log(Severity.ERROR, "Incorrect telemetry parameter " + param + ": expecting " + expectation + " but got " + raw, e);
    }

    /**
     * Returns null unless otel.traces.exporter is exactly "jaeger"; the endpoint and the 10000 ms
     * timeout have defaults when unset.
     */
    private static SpanExporter tryJaeger(ILogger logger) {
        String useItRaw = System.getProperty(TRACE_EXPORTER_CHOICE);
        String endpoint = System.getProperty(JAEGER_ENDPOINT, "http://localhost:14250");
        String timeoutRaw = System.getProperty(JAEGER_TIMEOUT_MILLISECONDS, "10000");
        boolean useIt = TRACE_EXPORTER_CHOICE_JAEGER.equals(useItRaw);
        if (!useIt) {
            return null;
        }
        try {
            // A value such as "10s" is logged and disables tracing, rather than falling back to
            // the default timeout.
            long timeout = Long.parseLong(timeoutRaw);
            return JaegerGrpcSpanExporter.builder()
                    .setEndpoint(endpoint)
                    .setTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        } catch (NumberFormatException e) {
            // The timeout comes from a system property the user may have set.
            logPropertyException(logger, JAEGER_TIMEOUT_MILLISECONDS, timeoutRaw, "integral number", e);
        }
        return null;
    }

    private static SdkTracerProvider determineTraceProvider(Resource rsrc, ILogger logger) {
        SpanExporter exporter = tryJaeger(logger);
        if (exporter == null) {
            return null;
        }
        // Every span is sampled, and SimpleSpanProcessor hands each span to the exporter as it
        // ends, without batching.
        return SdkTracerProvider.builder()
                .setSampler(Sampler.alwaysOn())
                .setResource(rsrc)
                .addSpanProcessor(SimpleSpanProcessor.create(exporter))
                .build();
    }

    /**
     * Metrics are always enabled and go to the logging exporter, whatever the trace settings are.
     */
    private static SdkMeterProvider determineMeterProvider(Resource rsrc) {
        return SdkMeterProvider.builder()
                .registerMetricReader(PeriodicMetricReader.create(LoggingMetricExporter.create()))
                .setResource(rsrc)
                .build();
    }
}
