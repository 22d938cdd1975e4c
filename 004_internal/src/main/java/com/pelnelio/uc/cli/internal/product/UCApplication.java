package com.pelnelio.uc.cli.internal.product;

import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.uc.cli.internal.command.UcCli;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Entry point for UC command line.
 */

public class UCApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		// Headless mode is set before any command runs.
		RuntimeUtils.setHeadless(true);
		Object argsRaw = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// Only a String array is accepted as the command arguments; any other type ends startup
		// with an exception.
		if (argsRaw instanceof String[]) {
			// The same console output as a one-shot SLCDaemonApplication run, with the bundle's launch properties.
			final int returnVal = SLCDaemonApplication.runWithoutDaemon((String[]) argsRaw,
			new SLCDaemonApplication.LaunchProperties(Activator.getContext()), UcCli.instance());
			// Zero becomes EXIT_OK; any other CLI result is returned unchanged as the
			// application's exit value.
			return returnVal == 0 ? IApplication.EXIT_OK : returnVal;
		} else {
			throw new RuntimeException("Unexpected application argument type " + argsRaw.getClass().getCanonicalName() + " with data " + argsRaw);
		}
	}

	@Override
	public void stop() {
	}
}
