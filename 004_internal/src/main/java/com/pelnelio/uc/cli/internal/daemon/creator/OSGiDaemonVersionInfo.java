package com.pelnelio.uc.cli.internal.daemon.creator;

import com.pelnelio.uc.cli.internal.daemon.shared.DaemonVersionInfo;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * A version information that is searched for via the active plugins in the running instance.
 * <p>
 * Only plugins whose symbolic name starts with com.pelnelio are considered.
 */
public final class OSGiDaemonVersionInfo extends DaemonVersionInfo {

    /**
     * Discovers the versions of the running plugins.
     *
     * @param daemonCreator provides the bundle context to inspect
     * @return A light wrapper over the versions of the running plugins.
     */
	public static DaemonVersionInfo create(final ISlcDaemonCreator daemonCreator) {
		// Versions are turned into strings here, so later comparisons are plain string equality.
		final Map<String, Version> versionMap = computePelnelioMaxVersions(daemonCreator.bundleContext());
		return new OSGiDaemonVersionInfo(convertMap(versionMap));
	}

	/**
	 * Private constructor since we want to constrain how these get created.
	 *
	 * @param versionInfo plugin id to version
	 */
	private OSGiDaemonVersionInfo(final Map<String,String> versionInfo) {
		super(versionInfo);
	}

	private static Map<String, Version> computePelnelioMaxVersions(final BundleContext context) {

		Map<String, Version> pluginIdToMaxVersion = new HashMap<>();

		// Several bundles can share a symbolic name when different versions are installed, and
		// only the highest is kept. For example, 1.2.0 and 1.10.0 keep 1.10.0, since Version
		// compares each part as a number.
		for (Bundle bundle : context.getBundles()) {
			String symName = bundle.getSymbolicName();
			// The prefix test is case-sensitive and has no trailing dot, so any name starting with
			// com.pelnelio is counted.
			if (symName.startsWith("com.pelnelio")) {
				if (!pluginIdToMaxVersion.containsKey(symName)) {
					pluginIdToMaxVersion.put(bundle.getSymbolicName(), bundle.getVersion());
				} else {
					Version putVersion = pluginIdToMaxVersion.get(symName);
					Version ourVersion = bundle.getVersion();
					// >0 is simply a check for "is ourVersion 'larger'" or "more recent" than the value that was already accepted.
					if (ourVersion.compareTo(putVersion) > 0) {
						pluginIdToMaxVersion.put(symName, ourVersion);
					}
				}

			}
		}
		return pluginIdToMaxVersion;
	}
}
