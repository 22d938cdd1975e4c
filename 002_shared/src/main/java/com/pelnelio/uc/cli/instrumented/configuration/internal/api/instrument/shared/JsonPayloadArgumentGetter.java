/*
 * Lets an OpenTelemetry propagator read the trace context fields "traceparent" and "tracestate"
 * out of a JSON payload, with one shared getter handed out by instance().
 */
package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.List;

import org.json.JSONObject;

public final class JsonPayloadArgumentGetter implements TextMapGetter<JSONObject> {
  @Override
  public String get(JSONObject payload, String key) {
    if (payload.has(key)) {
      // String.valueOf turns non-string JSON values into text instead of failing a cast.
      return String.valueOf(payload.get(key));
    }

    // Null tells the propagator the key is absent.
    return null;
  }

  @Override
  public Iterable<String> keys(JSONObject payload) {
    // The key list is fixed and ignores what the payload actually holds.
    return List.of("traceparent", "tracestate");
  }

  /** Instance for singleton within the application. */
  public static JsonPayloadArgumentGetter instance() {
    return INSTANCE;
  }

  private static final JsonPayloadArgumentGetter INSTANCE = new JsonPayloadArgumentGetter();
}
