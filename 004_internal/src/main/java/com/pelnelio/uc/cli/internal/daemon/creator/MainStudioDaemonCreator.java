package com.pelnelio.uc.cli.internal.daemon.creator;

import com.pelnelio.uc.cli.internal.daemon.shared.MainStudioDaemon;

/**
 * Provides the data for the Main Studio Daemon.
 *
 * This datatype has no data; its name is taken from the shared Main Studio daemon.
 *
 */
public enum MainStudioDaemonCreator implements ISlcDaemonCreator {
	INSTANCE;

	@Override
	public String daemonName() {
		// Delegates so that the creator and the shared Main Studio daemon always report the same
		// name.
		return MainStudioDaemon.INSTANCE.daemonName();
	}
}
