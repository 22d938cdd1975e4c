package com.pelnelio.uc.cli.internal.product;

import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.uc.cli.interactive.common.CliOutput;
import com.pelnelio.uc.cli.interactive.persist.PersistedCliConfig;
import com.pelnelio.uc.cli.internal.cli.UcCli;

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
			final int returnVal = UcCli.handleCliCommands((String[]) argsRaw,
			CliOutput.standard(PersistedCliConfig.INSTANCE, WorkingDirectory.workingDirectory()));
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
