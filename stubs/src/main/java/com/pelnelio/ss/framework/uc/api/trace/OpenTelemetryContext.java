// Stand-in for the host platform: a telemetry context carried from one thread to another.
package com.pelnelio.ss.framework.uc.api.trace;

import io.opentelemetry.context.Context;

public final class OpenTelemetryContext {
    private final Context context;

    private OpenTelemetryContext(Context context) {
        this.context = context;
    }

    public static OpenTelemetryContext create(Context context) {
        return new OpenTelemetryContext(context);
    }

    public Context context() {
        return context;
    }
}
