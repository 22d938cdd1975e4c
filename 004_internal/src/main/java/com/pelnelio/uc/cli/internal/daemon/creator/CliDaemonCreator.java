package com.pelnelio.uc.cli.internal.daemon.creator;

import com.pelnelio.uc.cli.internal.daemon.shared.CliDaemon;

/**
 * Provides the data for the CLI Daemon.
 *
 * This datatype has no data; its name is taken from the shared CLI daemon.
 *
 */
public enum CliDaemonCreator implements ISlcDaemonCreator {
	INSTANCE;

	@Override
	public String daemonName() {
		// Delegates so that the creator and the shared CLI daemon always report the same name.
		return CliDaemon.INSTANCE.daemonName();
	}
}
