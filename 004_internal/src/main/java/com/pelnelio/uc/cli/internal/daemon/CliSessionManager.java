/*
 * Routes each CLI command's output to connected clients over one websocket endpoint at
 * /ws/uccli/feedback. makeMasterWebSocket registers the servlet once; each connection adds a
 * LoggingSocketAdapter to connectedClients, which removes itself on close. makeSessionFor gives a
 * command two print streams whose bytes are buffered per uuid and broadcast as JSON once a line is
 * complete, and the alert methods broadcast command completion and server shutdown to the same
 * clients.
 */
package com.pelnelio.uc.cli.internal.daemon;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.api.servlet.WebConnectionUtils;
import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;
import com.pelnelio.ss.platform.jetty.server.WebappManager;
import com.pelnelio.ss.platform.jetty.websocket.PlatformWebSocketServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.json.JSONObject;

public class CliSessionManager implements ICliSessionManager {

    @Override
    public String contextWithoutPreamble() {
        // context() prefixes this with "/ws/", giving "/ws/uccli/feedback" as the registered path.
        return "uccli/feedback";
    }

    /**
     * Registers the websocket servlet that pushes CLI feedback and command termination
     * updates to connected clients. Only the first call registers it.
     */
    @Override
    public void makeMasterWebSocket() {
        // createCalled flips before registration is tried, so later calls do nothing even if this
        // attempt failed or threw.
        if (!createCalled.getAndSet(true)) {
            CliWebSocketCreator creator = new CliWebSocketCreator();
            try {
                boolean success = WebappManager.registerServlet(new PlatformWebSocketServlet(creator), context());
                Log.info("Websocket created for CLI at: " + context());
                if (!success) {
                    Log.error("Error occurred during socket creation. See logs.", null);
                }
            } catch (CoreException e) {
                Log.error("Cannot create socket: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public PrintWriterSession makeSessionFor(String uuid) {
        // Both streams autoflush, so a println reaches SocketOutputStream.flush; the boolean picks
        // the "out" or "err" key used in payloads.
        PrintStream socketOutWriter = new PrintStream(
                new SocketOutputStream(uuid, true),
                true);
        PrintStream socketErrWriter = new PrintStream(
                new SocketOutputStream(uuid, false),
                true);
        return new PrintWriterSession(socketOutWriter, socketErrWriter);
    }

    private final class CliWebSocketCreator implements JettyWebSocketCreator {

        @Override
        public Object createWebSocket(
                JettyServerUpgradeRequest req,
                JettyServerUpgradeResponse response
        ) {
            // Each connection gets its own adapter; connectedClients::remove lets a closing socket
            // drop itself from the broadcast list.
            LoggingSocketAdapter socket = new LoggingSocketAdapter(
                    "CliWebSocketManager",
                    connectedClients::remove
            );
            assert socket != null : "If socket wasn't registered this should have thrown exception!";
            connectedClients.add(socket);
            return socket;
        }
    }

    /**
     * Buffers one stream of one command; writes only append to the current buffer, and flush or
     * close sends it.
     */
    private final class SocketOutputStream extends OutputStream {

        private SocketOutputStream(
                String uuid,
                boolean out
        ) {
            this.uuid = uuid;
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            os.get().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            os.get().write(b, off, len);
        }

        @Override
        public void write(byte[] b) throws IOException {
            os.get().write(b);
        }

        @Override
        public void flush() throws IOException {
            int oldSize = os.get().size();
            String contents = new String(os.get().toByteArray());
            // Nothing is sent until a newline is buffered; then everything buffered, including
            // text after the last newline, goes out as one payload.
            if (contents.indexOf('\n') < 0) {
                return;
            }
            // Swapping in a fresh buffer lets writes during the send land there; the old size
            // serves as its starting capacity.
            ByteArrayOutputStream oldOs = os.getAndSet(new ByteArrayOutputStream(oldSize));
            if (oldSize != oldOs.size()) {
                // Bytes written between reading the size and the swap grew the old buffer, so its
                // contents are read again to include them.
                contents = new String(oldOs.toByteArray()); // have to re-get contents if things changed
            }
            // Payload shape: {"websocket_context": uuid, "out" or "err": text}, letting clients
            // match text to its command.
            JSONObject payload = new JSONObject();
            payload.put("websocket_context", uuid);
            payload.put(out ? "out" : "err", contents);
            WebConnectionUtils.notifyClientsLog(payload.toString(), connectedClients);
        }

        /** Sends what is left, a last line without a newline, when the command's stream is closed. */
        @Override
        public void close() throws IOException {
            String contents = new String(os.getAndSet(new ByteArrayOutputStream()).toByteArray());
            if (!contents.isEmpty()) {
                JSONObject payload = new JSONObject();
                payload.put("websocket_context", uuid);
                payload.put(out ? "out" : "err", contents);
                WebConnectionUtils.notifyClientsLog(payload.toString(), connectedClients);
            }
        }

        /**
         * An AtomicReference so flush and close can swap buffers in one step while writers use
         * whichever buffer is current.
         */
        private AtomicReference<ByteArrayOutputStream> os = new AtomicReference<>(
                new ByteArrayOutputStream());

        private final String uuid;
        private final boolean out;
    }

    @Override
    public void alertClientsOfTermination(
            String uuid,
            int returnCode
    ) {
        JSONObject payload = new JSONObject();
        // Termination payload {"done": uuid, "return_code": code} marks that command as finished
        // for clients.
        payload.put("done", uuid);
        payload.put("return_code", returnCode);
        try {
            // A failed send is logged and not rethrown, so the caller is not told whether clients
            // were reached.
            WebConnectionUtils.notifyClients(payload.toString(), connectedClients);
        } catch (IOException e) {
            Log.error(
                    "Could not alert clients to command termination for "
                            + uuid
                            + " due to "
                            + e.getLocalizedMessage(),
                    e);
        }
    }

    @Override
    public void alertClientsOfShutdown() {
        JSONObject payload = new JSONObject();
        payload.put("server_termination", true);
        try {
            WebConnectionUtils.notifyClients(payload.toString(), connectedClients);
        } catch (IOException e) {
            Log.error("Could not alert clients of process shutdown due to " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Copy-on-write, so a broadcast iterates a snapshot while sockets join and leave from other
     * threads.
     */
    private List<StudioWebSocketAdapter> connectedClients = new CopyOnWriteArrayList<>();
    private AtomicBoolean createCalled = new AtomicBoolean(false);
}
