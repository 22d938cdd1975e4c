/*
 * A websocket adapter that logs close and error events under a given name and, on close, hands
 * itself to a callback so its owner can drop it.
 */
package com.pelnelio.uc.cli.internal.daemon;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;

import java.util.function.Consumer;

public class LoggingSocketAdapter extends StudioWebSocketAdapter {

    private final String name;

    private final Consumer<LoggingSocketAdapter> shutdownCallback;

    public LoggingSocketAdapter(
            String name,
            Consumer<LoggingSocketAdapter> shutdownCallback
    ) {
        this.name = name;
        this.shutdownCallback = shutdownCallback;
    }

    @Override
    public void onWebSocketClose(
            int statusCode,
            String reason
    ) {
        Log.info(name + ": onWebSocketClose CALLED statusCode=" + statusCode + " reason=" + reason);
        // The callback runs before the superclass close handling; errors are only logged and do
        // not call it.
        shutdownCallback.accept(this);
        super.onWebSocketClose(statusCode, reason);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        Log.info(name + ": onWebSocketError CALLED cause=" + cause.getLocalizedMessage());
        super.onWebSocketError(cause);
    }
}
