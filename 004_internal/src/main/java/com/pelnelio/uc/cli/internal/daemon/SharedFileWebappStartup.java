/*
 * Runs when the Jetty server reports that it has started. It scans the installed OSGi bundles for
 * the launcher product bundle. If that bundle is present, it calls
 * LaunchDaemon.checkInstanceAndCreateServlet with the Main Studio daemon creator. Otherwise it
 * only logs that the shared file will be created later by the CLI entry point. An IOException from
 * that call is logged as a warning rather than thrown.
 */
package com.pelnelio.uc.cli.internal.daemon;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.platform.jetty.server.IServerStartup;
import com.pelnelio.uc.cli.internal.daemon.creator.MainStudioDaemonCreator;
import com.pelnelio.uc.cli.internal.product.Activator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.osgi.framework.Bundle;

public class SharedFileWebappStartup implements IServerStartup {

	private static final String LAUNCHER = "com.pelnelio.ss.tool.launcher.product";

	/**
	 * Writes the Main Studio shared file when the launcher product bundle is installed.
	 */
	@Override
	public void serverStarted() {

		// Only the presence of a match matters here. findFirst keeps encounter order even on a
		// parallel stream, so if names repeat, the earliest bundle in getBundles order is
		// returned.
		final Optional<Bundle> launcherBundle = Arrays
				.stream(Activator.getContext().getBundles())
				.parallel()
				.filter(bundle -> LAUNCHER.equals(bundle.getSymbolicName()))
				.findFirst();
		if (launcherBundle.isEmpty()) {
			Log.info("com.pelnelio.ss.tool.launcher.product not found. CLI Entry point will create shared file when needed");
		} else {
			Log.info("com.pelnelio.ss.tool.launcher.product found! Writing main studio shared file");
		    try {
                LaunchDaemon.checkInstanceAndCreateServlet(MainStudioDaemonCreator.INSTANCE, true);
            } catch (IOException e) {
			    // A failure here is only logged so that startup continues.
			    Log.warning("Could not start CLI servlet: " + e.getLocalizedMessage(), e);
            }
		}
	}
}
