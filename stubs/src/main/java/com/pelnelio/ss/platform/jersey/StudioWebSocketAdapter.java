// Stand-in for the host platform: the base of server websocket endpoints (Jetty 12 listener).
package com.pelnelio.ss.platform.jersey;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Jetty 12.1's listener has both {@code onWebSocketClose(int, String)} and
 * {@code onWebSocketClose(int, String, Callback)}, and refuses an endpoint that overrides both.
 * Subclasses override the two-argument form, so this class must never override the other one.
 * The open session is {@link #getSession()}; frames are demanded automatically.
 */
public class StudioWebSocketAdapter extends Session.Listener.AbstractAutoDemanding {

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        // Nothing to release: the session is closed by Jetty.
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        // Jetty closes the session after an error; subclasses report it.
    }
}
