// Stand-in for the host platform: sends text to the open websocket clients.
package com.pelnelio.ss.framework.uc.core.api.servlet;

import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;
import org.eclipse.jetty.websocket.api.Callback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class WebConnectionUtils {
    private WebConnectionUtils() {
    }

    /** Sends a log line to every open client. */
    public static void notifyClientsLog(String text, List<StudioWebSocketAdapter> clients) throws IOException {
        notifyClients(text, clients);
    }

    /** Sends the text to every open client, waiting for each send so that texts keep their order. */
    public static void notifyClients(String text, List<StudioWebSocketAdapter> clients) throws IOException {
        for (StudioWebSocketAdapter client : clients) {
            if (!client.isOpen()) {
                continue;
            }
            Callback.Completable sent = new Callback.Completable();
            client.getSession().sendText(text, sent);
            try {
                sent.get();
            } catch (ExecutionException e) {
                throw new IOException("Could not send to a websocket client: " + e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while sending to a websocket client", e);
            }
        }
    }
}
