package com.pelnelio.uc.cli.internal.product;

import com.pelnelio.java.utils.enums.Severity;
import com.pelnelio.java.utils.log.ILogger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of the CLI: keeps the bundle context for the applications and the daemon.
 */
public class Activator implements BundleActivator {

    private static BundleContext context;

    /**
     * Reports the process log's warnings and errors on standard error. It never writes through Log,
     * since Log forwards here once UcGlobalLogOverride is installed.
     */
    private static final ILogger REPORTER = (severity, message, throwable) -> {
        if (severity != Severity.INFO) {
            System.err.println(severity + ": " + message);
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    };

    /**
     * @return the context given to {@link #start(BundleContext)}, or null before the bundle starts.
     */
    public static BundleContext getContext() {
        return context;
    }

    public static ILogger reporter() {
        return REPORTER;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }
}
