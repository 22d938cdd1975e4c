/*
 * Starts and keeps alive the CLI daemon's REST servlet in this process.
 * checkInstanceAndCreateServlet serves the servlet, then claims the shared running file; only the
 * process that created it goes on, and a non-main app then blocks in holdServlet. holdServlet
 * triggers the servlet with a first POST, sets state to 1 and polls isServletAlive every four
 * seconds until it reports idle or shutdown. The static state moves from 0 (not holding) to 1
 * (holding) to 2 (shutdown requested through cliShutDownAll).
 */
package com.pelnelio.uc.cli.internal.daemon;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.platform.jetty.server.WebappManager;
import com.pelnelio.uc.cli.internal.daemon.creator.ISlcDaemonCreator;
import com.pelnelio.uc.cli.internal.daemon.creator.SlcDaemonSharedFileCreator;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedFile;
import com.pelnelio.uc.cli.internal.product.Activator;
import com.pelnelio.uc.cli.internal.servlet.SlcCliRestEndpoint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.BundleContext;

public final class LaunchDaemon {


    private LaunchDaemon() {
        throw new UnsupportedOperationException("Cannot instantiate utility class "
                + LaunchDaemon.class.getCanonicalName());
    }

    /**
     * Writes the launcher's running file (~/.uc/cli/<name>.running[N]) for this process, and returns
     * false when a daemon of the same version already has one. When not mainApp, it blocks until
     * the servlet goes idle or shutdown is requested.
     */
    public static boolean checkInstanceAndCreateServlet(
            ISlcDaemonCreator creator,
            boolean mainApp
    ) throws IOException {
        int port = WebappManager.getPort();
        // The servlet (and its websocket) are served before the running file is written, so a launcher
        // that reads the file can talk to them; a full host serves them too.
        try {
            WebappManager.registerServlet(new SlcCliRestEndpoint(), SlcCliRestEndpoint.contextPath(""));
        } catch (CoreException e) {
            // Registration failure surfaces as an IOException, before any running file is written.
            throw new IOException("Cannot serve the CLI servlet: " + e.getMessage(), e);
        }
        SlcDaemonSharedFile daemonData = SlcDaemonSharedFileCreator.getOrCreateSharedFile(creator, port);
        // Continue only when this process wrote the running file.
        if (!daemonData.newlyCreated()) {
            UcCoreLogger.unifiedLogger().internalInfo(
                    "Daemon launched but another daemon of the same version already runs: " + daemonData.runningFile());
            return false;
        }
        // A main app returns true at once; otherwise this call blocks until the daemon goes idle
        // or is told to stop.
        if (!mainApp) {
            holdServlet();
        }
        return true;
    }

    private static void holdServlet() throws IOException {
        initialiseServlet();

        Optional<SlcCliRestEndpoint> restOptional = SlcCliRestEndpoint.getRegistered(
                SlcCliRestEndpoint.contextPath(""));
        // The commandline POST is sent before this lookup; if the endpoint is still not registered
        // afterwards, holding is abandoned with an exception.
        if (!restOptional.isPresent()) {
            throw new IllegalStateException("Studio did not properly spin up CLI servlet automatically");
        }
        SlcCliRestEndpoint cliServlet = restOptional.get();

        UcCoreLogger.unifiedLogger().internalInfo(
                "Running CLI service: " + cliServlet.contextPath());

        // Only from here can isServletAlive run and cliShutDownAll succeed; before it the first
        // throws and the second returns false.
        state.set(1);
        do {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the hold ends, returning as if the daemon had
                // gone idle.
                Thread.currentThread().interrupt();
                UcCoreLogger.unifiedLogger().internalInfo(
                        "The thread holding the servlet and daemon alive was interrupted: "
                                + e.getMessage()
                                + ". The Daemon will be required to shut down now.",
                        e);
                return;
            }
        } while (isServletAlive(cliServlet, Activator.getContext()));
    }

    private static void initialiseServlet() throws IOException {
        // The response body is never read; the request exists only to make the endpoint handle a
        // first call.
        URL url = new URL(WebappManager.getRESTfulUri() + "/uccli/action/commandline");
        Log.info("CLI Rest Endpoint Created: " + url);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.connect();
            connection.getResponseCode(); // launch the servlet
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isServletAlive(
            SlcCliRestEndpoint cliServlet,
            BundleContext context
    ) {
        long localState = state.get();

        // State 2 comes only from cliShutDownAll; the servlet is told before the loop stops.
        if (localState == 2) {
            cliServlet.notifyShutdown();
            UcCoreLogger.unifiedLogger().internalInfo(
                    "Daemon state was set to shutdown. We are now honouring that request.");
            return false;
        }

        LocalDateTime request = cliServlet.lastRequest();
        LocalDateTime now = LocalDateTime.now();
        // With a service registered, a running command keeps the daemon alive, else it lives
        // minutesToKeepAlive minutes from the last request; with none yet, only 20 seconds.
        if (localState == 1) {
            if (cliServlet.atLeastOneService()) {
                // A daemon that is running a command is not idle.
                if (cliServlet.commandRunning()) {
                    return true;
                }
                // until() truncates to whole minutes and abs() makes the gap positive; with the
                // default 30, a request 29 min 59 s ago counts as 29 and keeps the daemon alive,
                // while 30 minutes stops it.
                long minutesSinceLastRequest = Math.abs(request.until(now, ChronoUnit.MINUTES));
                if (minutesSinceLastRequest <  minutesToKeepAlive(context)) {
                    return true;
                }
                return false;
            } else {
                long secondsSinceLastRequest = Math.abs(request.until(now, ChronoUnit.SECONDS));
                if (secondsSinceLastRequest < 20) {
                    return true;
                }
                return false;
            }
        } else {
            // State 0 means holdServlet has not started, so an earlier call is rejected.
            throw new IllegalStateException("invalid state: " + localState);
        }
    }

    public static long minutesToKeepAlive(BundleContext context) {
        // -1 marks not yet read; the property is read once and the value cached for the process.
        if (minutesToKeepAlive == -1) {
            String minutesOverride = context.getProperty("slc_cli_servlet_shutdown_minutes");
            if (minutesOverride == null) {
                minutesToKeepAlive = MINUTES_TO_KEEP_ALIVE_DEFAULT;
            } else {
                try {
                    minutesToKeepAlive = Long.parseLong(minutesOverride);
                    Log.info("CLI minutesToKeepAlive has been modified from default to " + minutesToKeepAlive);
                } catch (NumberFormatException e) {
                    String msg = "Specified number of minutes ("
                            + minutesOverride
                            + ") to keep inactive CLI REST daemon active is not a valid number: "
                            + e.getMessage();
                    Log.error(msg, e);
                    // An unparseable property, like a missing one, gives the default of 30; any
                    // parsed long is used as is.
                    minutesToKeepAlive = MINUTES_TO_KEEP_ALIVE_DEFAULT;
                }
            }
        }
        assert minutesToKeepAlive != -1 : "A missing control flow did not set 'minutesToKeepAlive' properly.";
        return minutesToKeepAlive;
    }

    public static boolean cliShutDownAll() {
        // Succeeds only while a servlet is held (state 1); with state 0 or a shutdown already
        // requested it returns false.
        return state.compareAndSet(1, 2);
    }

    /**
     * Shared by every caller in the process: 0 not holding, 1 holding, 2 shutdown requested.
     */
    private static AtomicLong state = new AtomicLong(0);
    private static long minutesToKeepAlive = -1;
    public static final long MINUTES_TO_KEEP_ALIVE_DEFAULT = 30;
}
