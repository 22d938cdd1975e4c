/*
 * Installs a logger that sends each global log both to the unified logger and to the reporter;
 * overrideLog also routes UC core logging to the unified logger.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.java.utils.enums.Severity;
import com.pelnelio.java.utils.log.ILogger;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.uc.cli.internal.product.Activator;

/**
 * Log wrapper forwarding global logs to the UC framework logger and the reporter
 * 
 */
public final class UcGlobalLogOverride implements ILogger {
	private final IUnifiedLogger log;

	public static void overrideLog(IUnifiedLogger unifiedLogger) {
		Log.setLogger(new UcGlobalLogOverride(unifiedLogger));
		UcCoreLogger.overrideLogger(unifiedLogger);
	}

	private UcGlobalLogOverride(IUnifiedLogger log) {
		this.log = log;
	}

	@Override
	public void log(Severity severity, String str, Throwable throwable) {
		log.log(severity, str, throwable);
		// Forwarded after the unified logger, so both get the same severity, message and
		// throwable.
		Activator.reporter().log(severity, str, throwable);
	}
}
