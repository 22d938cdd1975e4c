package com.pelnelio.uc.cli.internal.servlet;

import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.platform.jetty.server.WebappManager;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JsonPayloadArgumentGetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.SlcCliTelemetryConfigure;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.uc.cli.internal.command.UcCli;
import com.pelnelio.uc.cli.internal.daemon.CliSessionManager;
import com.pelnelio.uc.cli.internal.daemon.ICliSessionManager;
import com.pelnelio.uc.cli.internal.daemon.IPrintWriterSession;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The daemon's command servlet at {@code <REST prefix>/uccli/action/commandline}. A POSTed
 * {@code {"action":"command", "command_line":[...], "context":uuid, "working_dir":..., "output_properties":{"width":..,
 * "colour":..}}} runs the command line through {@link UcCli}; its output is streamed to the websocket clients tagged
 * with the uuid, and the answer is {@code {"return_code":n, "out":text, "err":text}} for clients that ignore the
 * websocket.
 */
public class SlcCliRestEndpoint extends JsonHttpServlet {
    private static final long serialVersionUID = 1L;

    private static final String CONTEXT = "/uccli/action/commandline";

    /**
     * Filled when the host initialises a servlet, keyed by the path it serves.
     */
    private static final Map<String, SlcCliRestEndpoint> REGISTERED = new ConcurrentHashMap<>();

    private final transient ICliSessionManager sessions = new CliSessionManager();

    private volatile LocalDateTime lastRequest = LocalDateTime.now();

    private volatile boolean atLeastOneService = false;

    private final AtomicInteger commandsRunning = new AtomicInteger();

    /**
     * The websocket the output goes to is made with the servlet, so it is there before any client connects to send a
     * command (the host initialises the servlet while registering it, when no other servlet can be registered).
     */
    public SlcCliRestEndpoint() {
        sessions.makeMasterWebSocket();
    }

    /**
     * @param suffix appended to the servlet's path, "" for the servlet itself
     * @return the path on the web server, under the host's REST prefix
     */
    public static String contextPath(String suffix) {
        return URI.create(WebappManager.getRESTfulUri()).getPath() + CONTEXT + suffix;
    }

    public static Optional<SlcCliRestEndpoint> getRegistered(String contextPath) {
        return Optional.ofNullable(REGISTERED.get(contextPath));
    }

    public String contextPath() {
        return contextPath("");
    }

    @Override
    public void init() throws ServletException {
        REGISTERED.put(contextPath(), this);
    }

    /**
     * @return when the last command came in (or finished), or when this servlet was made if none came yet
     */
    public LocalDateTime lastRequest() {
        return lastRequest;
    }

    public boolean atLeastOneService() {
        return atLeastOneService;
    }

    /**
     * @return true while a command runs: the daemon is not idle then, whatever its idle timeout
     */
    public boolean commandRunning() {
        return commandsRunning.get() > 0;
    }

    public void notifyShutdown() {
        sessions.alertClientsOfShutdown();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp, JSONObject json) throws ServletException, IOException {
        String action = JsonTypesUtil.getString(json, "action");
        if (!"command".equals(action)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + action);
            return;
        }
        lastRequest = LocalDateTime.now();
        atLeastOneService = true;

        String uuid = JsonTypesUtil.getString(json, "context");
        String[] commandLine = json.getJSONArray("command_line").toList().stream().map(String::valueOf).toArray(String[]::new);
        JSONObject outputProperties = json.getJSONObject("output_properties");
        int width = JsonTypesUtil.getIntOptional(outputProperties, "width").orElse(-1);
        boolean colour = JsonTypesUtil.getBooleanOptional(outputProperties, "colour").orElse(false);

        // The output goes to the websocket session and is kept for the answer as well.
        IPrintWriterSession session = sessions.makeSessionFor(uuid);
        ByteArrayOutputStream outText = new ByteArrayOutputStream();
        ByteArrayOutputStream errText = new ByteArrayOutputStream();
        CliOutput feedback = new CliOutput(
                new CliSessionData(
                        tee(session.out(), outText),
                        tee(session.err(), errText),
                        uuid,
                        colour,
                        // The launcher sends -1 when it cannot tell the terminal width.
                        width == -1 ? 80 : width),
                PersistedCliConfig.INSTANCE,
                Path.of(JsonTypesUtil.getString(json, "working_dir")),
                UcCoreLogger.baseLogger());
        feedback.unifiedLogger()
            .internalInfo("Command working directory: " + feedback.workingDirectory().toAbsolutePath().toString());

        var telemetry = SlcCliTelemetryConfigure.initialiseForSlcCliCore(UcCoreLogger.unifiedLogger());
        Context parent = SlcCliTelemetryConfigure.extractContext(telemetry, json, JsonPayloadArgumentGetter.instance());
        int returnCode;
        commandsRunning.incrementAndGet();
        try (Scope ignored = parent.makeCurrent()) {
            returnCode = UcCli.instance().doCommand(commandLine, feedback);
        } finally {
            lastRequest = LocalDateTime.now();
            commandsRunning.decrementAndGet();
        }
        feedback.out().flush();
        feedback.err().flush();
        // Closing sends a last line that has no newline.
        session.out().close();
        session.err().close();
        sessions.alertClientsOfTermination(uuid, returnCode);

        JSONObject answer = new JSONObject();
        answer.put("return_code", returnCode);
        answer.put("out", outText.toString());
        answer.put("err", errText.toString());
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(answer.toString());
    }

    /**
     * A stream writing to both the session stream and the kept copy. Flushes go to the session stream, which sends
     * whole lines to the websocket.
     */
    private static PrintStream tee(PrintStream toSession, ByteArrayOutputStream copy) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                toSession.write(b);
                copy.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                toSession.write(b, off, len);
                copy.write(b, off, len);
            }

            @Override
            public void flush() {
                toSession.flush();
            }
        }, true);
    }
}
