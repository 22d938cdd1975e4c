package com.pelnelio.uc.cli.internal.daemon.creator;

import com.pelnelio.uc.cli.internal.daemon.shared.ISlcDaemon;
import com.pelnelio.uc.cli.internal.product.Activator;

import org.osgi.framework.BundleContext;

/**
 * Implements {@link ISlcDaemon}, but also adds in current system-defined resources like
 * the {@link BundleContext}
 */
public interface ISlcDaemonCreator extends ISlcDaemon {

	/**
	 * Provides the bundle context of this plugin.
	 *
	 * @return The current bundle context.
	 */
	default BundleContext bundleContext() {
		// Every creator gets this plugin's context, so all implementations inspect the same set of
		// installed bundles.
		return Activator.getContext();
	}

}
