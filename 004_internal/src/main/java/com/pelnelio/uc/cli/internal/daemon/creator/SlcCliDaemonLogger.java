/*
 * Adapts an IUnifiedLogger to IInfoTracer so the daemon search and fill-in code can trace
 * messages. Each message goes out as internal info with a "- Slc Cli - " prefix.
 */
package com.pelnelio.uc.cli.internal.daemon.creator;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.internal.daemon.shared.IInfoTracer;

import java.util.function.Supplier;

/**
 * Logs daemon information to the unified logger.
 */
public final class SlcCliDaemonLogger implements IInfoTracer {

	private final IUnifiedLogger   unifiedLogger;

	private SlcCliDaemonLogger(final IUnifiedLogger unifiedLogger) {
		this.unifiedLogger = unifiedLogger;
	}

	@Override
	public void daemonLog(final Supplier<String> information) {
		// The supplier is evaluated on every call, because nothing checks the log level before
		// get() runs.
		unifiedLogger.internalInfo("- Slc Cli - " + information.get());
	}

	public static SlcCliDaemonLogger fromUnifiedLogger(final IUnifiedLogger logger) {
		return new SlcCliDaemonLogger(logger);
	}
}
