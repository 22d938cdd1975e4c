package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import com.pelnelio.java.utils.log.ILogger;
import com.pelnelio.java.utils.variables.EnvironmentVariableUtils;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.util.concurrent.TimeUnit;

/**
 * All telemetry and instrumented related functionality which acts on the generic {@link
 * OpenTelemetry} type, and not specifically any instance of the open telemetry instances, lives
 * here. CLI Features are not to refer to or consume this custom type, unless they wish to maually
 * initialize an isntance, keep track of an instance and continue to lives with the instance
 * instances being provided (ie. through registration in SPI).
 */
public final class SlcCliTelemetryConfigure {
  /** Prefix used for identifying context export commands. */
  public static final String OPENTELEMETRY_CONTEXT_PREFIX = "slc.ot.context";

  /** Suffix used for identifying the parent trace for the context. */
  public static final String OPENTELEMETRY_CONTEXT_PARENT_TRACE =
      OPENTELEMETRY_CONTEXT_PREFIX + ".parentid";

  /**
   * System property enabling the OTel autoconfigure, this is defined by the OT library and as such
   * is not prefix slc. The default is false until the user enables it either with environment
   * variables or property.
   */
  private static final String OTEL_AUTOCONF_ENABLE_PROP = "otel.java.global.autoconfigure.enabled";

  /**
   * Environment version of the same property, should a user wish to configure OT this external to
   * the CLI through environment variables.
   */
  private static final String OTEL_AUTOCONF_ENABLE_ENV = "OTEL_JAVA_GLOBAL_AUTOCONFIGURE_ENABLED";

  private SlcCliTelemetryConfigure() {}

  /**
   * Initialise the open telemetry instance for the CLI core, this is the OT which is used by the
   * SLC CLI as a baseline / core instance, which can be used in all places.
   */
  public static OpenTelemetry initialiseForSlcCliCore(ILogger logger) {
    // the instance is created once by the holder and shared by every caller
    return OpenTelemetrySingletonHolder.autoSdk;
  }

  /** Lazily initialised holder of the core open telemetry instance. */
  private static final class OpenTelemetrySingletonHolder {
    /**
     * JVM class initialisation makes this lazy and thread-safe: it runs once, on the first
     * initialiseForSlcCliCore call.
     */
    private static final OpenTelemetry autoSdk = internalDetermineAutoSdk();
  }

  /**
   * Determine an internal autosdk, cit determines if the global autoconfigure is enabled and uses
   * the SDK autoconfigure if it is, noop if not.
   */
  public static OpenTelemetry internalDetermineAutoSdk() {
    if (isOtEnabled()) {
      // Not registered as the global instance, so callers must keep and use the returned object.
      return AutoConfiguredOpenTelemetrySdk.builder()
          .setResultAsGlobal(false)
          .build()
          .getOpenTelemetrySdk();
    }

    return OpenTelemetry.noop();
  }

  /**
   * Check whether or not the Open Telmetry global configuration is enabled. The default is false
   * and is determined from either System properties or environment variables.
   */
  public static boolean isOtEnabled() {
    // first, if the user manually defined it in VM args this takes precedence
    String systemProp = System.getProperty(OTEL_AUTOCONF_ENABLE_PROP);
    // A set property wins even when false; parseBoolean makes any value other than
    // case-insensitive "true" false.
    if (systemProp != null) {
      return Boolean.parseBoolean(systemProp);
    }

    // then check to see if environment (shell exported) instead
    return Boolean.parseBoolean(EnvironmentVariableUtils.getOrDefault(OTEL_AUTOCONF_ENABLE_ENV, "false"));
  }

  /**
   * Extract some context based on the open telmetry instance. Returns the current context when no
   * getter is given.
   */
  public static <T> Context extractContext(
      OpenTelemetry telemetry, T carrier, TextMapGetter<T> retrieval) {

    // A null getter returns the current context unchanged, with no extraction.
    if (retrieval != null) {
      return telemetry
          .getPropagators()
          .getTextMapPropagator()
          .extract(Context.current(), carrier, retrieval);
    }

    return Context.current();
  }

  /** Shutdown some open telemetry instance. */
  public static void shutdown(OpenTelemetry tel) {
    // The noop instance is not an SDK and holds nothing to flush, so it is skipped.
    if (tel instanceof OpenTelemetrySdk telSdk) {
      // Each provider waits up to 2 seconds, so shutdown can block for about 6 seconds in total.
      telSdk.getSdkLoggerProvider().shutdown().join(2, TimeUnit.SECONDS);
      telSdk.getSdkTracerProvider().shutdown().join(2, TimeUnit.SECONDS);
      telSdk.getSdkMeterProvider().shutdown().join(2, TimeUnit.SECONDS);
    }
  }
}
