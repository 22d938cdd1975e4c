package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.stream.Collectors;

/**
 * Reads trace context fields from the JVM system properties {@code slc.ot.context.<key>} (for
 * example {@code -Dslc.ot.context.traceparent=...}) that the launcher passes to the process it
 * starts, so a parent trace can be propagated. The carrier is not used; callers pass null.
 */
public final class JavaVMArgumentGetter implements TextMapGetter<Object> {
  private static final String PREFIX = SlcCliTelemetryConfigure.OPENTELEMETRY_CONTEXT_PREFIX + ".";

  @Override
  public String get(Object carrier, String key) {
    return System.getProperty(PREFIX + key);
  }

  @Override
  public Iterable<String> keys(Object carrier) {
    // The names of the prefixed properties, without the prefix.
    return System.getProperties().stringPropertyNames().stream()
        .filter(name -> name.startsWith(PREFIX))
        .map(name -> name.substring(PREFIX.length()))
        .collect(Collectors.toList());
  }

  /** Instance for singleton within the application. */
  public static JavaVMArgumentGetter instance() {
    return INSTANCE;
  }

  private static final JavaVMArgumentGetter INSTANCE = new JavaVMArgumentGetter();
}
