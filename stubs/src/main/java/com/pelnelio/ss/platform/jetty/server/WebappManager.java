// Stand-in for the host platform: the web server (Jetty 12, ee10) on a free localhost port.
package com.pelnelio.ss.platform.jetty.server;

import jakarta.servlet.Servlet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/** Started when first asked; its threads are daemon threads, so it never keeps the JVM alive. */
public final class WebappManager {

    /** REST servlets are served below {@code http://localhost:<port>/rest}. */
    public static final String REST_PREFIX = "rest";

    private static Server server;
    private static ServletContextHandler context;

    private WebappManager() {
    }

    public static int getPort() {
        return ((ServerConnector) started().getConnectors()[0]).getLocalPort();
    }

    public static String getRESTfulUri() {
        return "http://localhost:" + getPort() + "/" + REST_PREFIX;
    }

    /**
     * Serves the servlet at {@code path}, taken from the root (e.g. {@code /ws/uccli/feedback},
     * {@code /rest/uccli/action/commandline}). False when the path is already taken.
     */
    public static synchronized boolean registerServlet(Servlet servlet, String path) throws CoreException {
        started();
        if (context.getServletHandler().getServletMapping(path) != null) {
            return false;
        }
        try {
            context.addServlet(new ServletHolder(servlet), path);
        } catch (RuntimeException e) {
            throw new CoreException(Status.error("Cannot register a servlet at " + path, e));
        }
        return true;
    }

    private static synchronized Server started() {
        if (server == null) {
            QueuedThreadPool threads = new QueuedThreadPool();
            threads.setDaemon(true);
            Server newServer = new Server(threads, new ScheduledExecutorScheduler("webapp-scheduler", true), null);
            ServerConnector connector = new ServerConnector(newServer);
            connector.setHost("localhost");
            connector.setPort(0);
            newServer.addConnector(connector);
            ServletContextHandler newContext = new ServletContextHandler("/");
            JettyWebSocketServletContainerInitializer.configure(newContext, null);
            newServer.setHandler(newContext);
            try {
                newServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the web server", e);
            }
            server = newServer;
            context = newContext;
        }
        return server;
    }
}
