package com.pelnelio.uc.cli.internal.daemon.creator;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonSearchResult;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonUtils;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonVersionInfo;
import com.pelnelio.uc.cli.internal.daemon.shared.DataDirectoryStatus;
import com.pelnelio.uc.cli.internal.daemon.shared.ISlcDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Deals w/ SlcDaemonSharedData creation
 *
 */
public final class SlcDaemonSharedDataCreator {

	private SlcDaemonSharedDataCreator() {}
	
	/**
	 * If there's another matching application running, returns its SlcDaemonSharedData; otherwise tries
	 * to fill in a directory that is awaiting files.
	 */
	public static Optional<SlcDaemonSharedData> findExistingOrFillAwaiting(
			final ISlcDaemonCreator 	creator,
			final int 					portNumber,
			final IUnifiedLogger 		logger) throws IOException {
		
		final DaemonVersionInfo myVersionInfo = OSGiDaemonVersionInfo.create(creator);
		final SlcCliDaemonLogger daemonLogger = SlcCliDaemonLogger.fromUnifiedLogger(logger);
		
		// A Nothing result, or any kind not handled below, falls through to an empty result.
		final DaemonSearchResult result = DaemonUtils.searchForMatchingOrAwaiting(creator, myVersionInfo, daemonLogger);
		
		if (result instanceof DaemonSearchResult.AcceptableDaemon) {
			// Discovers an existing instance, assumes it's valid, moves on
			return Optional.of(((DaemonSearchResult.AcceptableDaemon) result).daemon());
		} else if (result instanceof DaemonSearchResult.AwaitingFiles) {
			final List<DataDirectoryStatus> awaiting = ((DaemonSearchResult.AwaitingFiles) result).awaiting();
			// Directories are tried in list order. The first one this process fills in, or finds
			// already filled by someone else, wins.
			for (final DataDirectoryStatus awaitingData : awaiting) {
				
				final Path awaitingDir = awaitingData.dataFolder();
				
				final Optional<SlcDaemonSharedData> filledIn = DaemonUtils.fillInRunning(myVersionInfo, awaitingDir, creator, portNumber, daemonLogger);
				if (filledIn.isPresent()) {
					// Only directories this process filled are recorded; an existing daemon found
					// by the search is not.
					onceAndFutureCreators.put(creator, filledIn.get());
					return filledIn;
				} else {
					// Filling failed, so the directory is read again, since another process may
					// have completed it in the meantime.
					final Optional<DataDirectoryStatus> recheckStatus = DaemonUtils.checkDataDirectory(awaitingDir, myVersionInfo, true, daemonLogger);
					
					// If we now -have- a daemon, stop processing the directories that we're awaiting.
					// Otherwise move on to the next awaiting directory.
					if (recheckStatus.isPresent() && recheckStatus.get().sharedData().isPresent()) {
						return recheckStatus.get().sharedData();
					}
				}
			}
		}
		// If it's not a found other running instance and there's not "awaiting files" then it's either
		// 1. no instances running or 2. a corrupted installation.
		return Optional.empty();
	}

	public static ImmutableMultimap<ISlcDaemon, SlcDaemonSharedData> whoCreatedFiles() {
		// This is a snapshot, so later fills are not reflected in the returned copy.
		return ImmutableMultimap.copyOf(onceAndFutureCreators);
	}

	/**
	 * HashMultimap keeps several data entries per creator but drops duplicate creator and data
	 * pairs.
	 */
	private static final Multimap<ISlcDaemon, SlcDaemonSharedData> onceAndFutureCreators = HashMultimap.create();

}
