package com.pelnelio.uc.cli.internal.product;

import com.google.common.collect.Maps;
import com.pelnelio.java.utils.SystemSettings;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.ss.framework.uc.api.trace.OpenTelemetryContext;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.ss.framework.uc.internal.api.trace.SlcTelemetryUtils;
import com.pelnelio.ss.platform.api.sdk.core.SdkTransientController;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JavaVMArgumentGetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.SlcCliTelemetryConfigure;
import com.pelnelio.uc.cli.internal.command.ICliRunner;
import com.pelnelio.uc.cli.internal.command.UcCli;
import com.pelnelio.uc.cli.internal.daemon.LaunchDaemon;
import com.pelnelio.uc.cli.internal.daemon.creator.CliDaemonCreator;
import com.pelnelio.uc.cli.internal.model.CliOutput;
import com.pelnelio.uc.cli.internal.model.CliSessionData;
import com.pelnelio.uc.cli.internal.model.UcGlobalLogOverride;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;

/**
 * This class controls launching of SLC-CLI as a simpleton daemon.
 */
public class SLCDaemonApplication implements IApplication {

    /** {@inheritDoc} */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        // Telemetry is set up before anything else so the launch span below reports through it. It
        // is shut down after entryPoint, whether it returns or throws.
        var telemetry = SlcCliTelemetryConfigure.initialiseForSlcCliCore(UcCoreLogger.unifiedLogger());

        SlcTelemetryUtils.injectOpenTelemetryInstance(telemetry);
        var c = SlcCliTelemetryConfigure.extractContext(telemetry, null, JavaVMArgumentGetter.instance());
        OpenTelemetryContext otContext = OpenTelemetryContext.create(c);

        // Tell system we are headless (this disables dialog boxes etc.)
        RuntimeUtils.setHeadless(true);

        // Instruct location handler to not allow repository locations to be setup.
        SystemSettings.DISABLE_REPO_MANAGEMENT.set(true);

        //Block SdkTransientController from enabling
        SdkTransientController.INSTANCE.setSdkTransientsEnabled(false);

        // Headless mode, disabled repository management and blocked SDK transients are all set
        // first, so both the daemon and the one-shot path run with them.
        Object returnValue;
        try {
            returnValue = entryPoint(context, Activator.getContext(), otContext, UcCli.instance());
        } finally {
            SlcCliTelemetryConfigure.shutdown(telemetry);
        }

        return returnValue;
    }

    public Object entryPoint(IApplicationContext appContext, BundleContext bundleContext, OpenTelemetryContext otContext, ICliRunner cli) throws Exception {
        System.setProperty("eclipse.exitdata", "");

        // Make otContext current for the rest of the launch; the returned scope is intentionally left open.
        otContext.context().makeCurrent();
        var tracer = SlcTelemetryUtils.slcCoreTracer();

        // Map.toString gives no fixed key order, hence the attribute name. Array values are shown by
        // their elements.
        var span = tracer.spanBuilder("slc-launch")
            .setAttribute(
                "cmd-args-unordered",
                Maps.transformValues(appContext.getArguments(), v -> v instanceof Object[] ? Arrays.toString((Object[]) v) : v).toString())
                .startSpan();
        // Both paths run inside the span, and the finally ends it on every return, including -1
        // and thrown exceptions.
        try (var ignored = span.makeCurrent()) {
            try {
                // A non-numeric slc_consolewidth makes this constructor throw; that is reported
                // below and the launch returns -1.
                LaunchProperties launch = new LaunchProperties(bundleContext);
                if (!launch.useDaemon()) {
                    return runWithoutDaemon(argsFromContext(appContext), launch, cli);
                }
            } catch (NumberFormatException nfe) {
                Log.error("Unexpected -Dslc_consolewidth argument: not a number. " + nfe.getLocalizedMessage());
                return -1;
            }
            // Set before the daemon starts, so daemonStartup() is true from here on. It stays
            // false for one-shot runs.
            daemonStartup = true;
            // Force use of the base logger while the daemon runs
            UcGlobalLogOverride.overrideLog(UcCoreLogger.baseLogger());
            LaunchDaemon.checkInstanceAndCreateServlet(CliDaemonCreator.INSTANCE, false);
            Log.info("SLC CLI Daemon shutting down");
            // Reached once the daemon call returns; EXIT_OK comes from IApplication.
            return EXIT_OK;
        } finally {
            span.end();
        }
    }

    @Override
    public void stop() {
        // Nothing
    }

    /**
     * The value under "application.args" must be a String[]. Any other type raises
     * DaemonStartupException naming its class and value.
     */
    public static String[] argsFromContext(IApplicationContext context) {
        Object argsRaw = context.getArguments().get("application.args");
        if (!(argsRaw instanceof String[])) {
            throw new DaemonStartupException(
                "Unexpected application argument type " + argsRaw.getClass().getCanonicalName() + " with data " + argsRaw);
        }
        return (String[]) argsRaw;
    }

    public static int runWithoutDaemon(String[] args, LaunchProperties launch, ICliRunner runner) throws DaemonStartupException {
        CliOutput feedback = new CliOutput(
                new CliSessionData(
                        new PrintStream(System.out, true),
                        new PrintStream(System.err, true),
                        UUID.randomUUID().toString(),
                        launch.useColour(),
                        launch.consoleWidth),
                PersistedCliConfig.INSTANCE,
                WorkingDirectory.workingDirectory(),
                UcCoreLogger.baseLogger());
        feedback.unifiedLogger()
            .internalInfo("Command working directory: " + feedback.workingDirectory().toAbsolutePath().toString());
        // Route global logging through this command's logger
        UcGlobalLogOverride.overrideLog(feedback.unifiedLogger());
        // The log override is left in place after the command returns.
        return runner.doCommand(args, feedback);
    }

    public boolean daemonStartup() {
        return this.daemonStartup;
    }

    private boolean daemonStartup = false;

    /** Parameterisation for instance lifetime */
    public static final class LaunchProperties {
        /**
         * @return The slc_daemon flag indicates usage of fast-loading daemon.
         */
        public boolean useDaemon() {
            return this.useDaemon;
        }

        private final boolean useDaemon;

        /**
         * @return Width of console, for formatting of columnar output such as for help
         */
        public int consoleWidth() {
            return this.consoleWidth;
        }

        private final int consoleWidth;

        /**
         * @return Controls use of ANSI escape sequences
         */
        public boolean useColour() {
            return this.useColour;
        }

        private final boolean useColour;

         /**
          * Constructor.
          *
          * @param context Bundle context.
          * @throws NumberFormatException slc_consolewidth is not a number
          */
         public LaunchProperties(BundleContext context) throws NumberFormatException {
             // Only the exact string "true" enables the daemon; a missing property, "TRUE" or
             // "yes" all mean false.
             this.useDaemon = Objects.equals(context.getProperty("slc_daemon"), "true");

             this.useColour = Objects.equals(context.getProperty("slc_consolecolour"), "true");

             String rawWidth = context.getProperty("slc_consolewidth");
             // Defaults to 80 columns when unset. There is no range check, so "0" or "-5" are
             // kept, while "wide" throws NumberFormatException.
             if (rawWidth != null) {
                 this.consoleWidth = Integer.parseInt(context.getProperty("slc_consolewidth"));
             } else {
                 this.consoleWidth = 80;
             }
         }
    }
}
