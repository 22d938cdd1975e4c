package com.pelnelio.uc.cli.internal.daemon.shared;

import java.util.List;

/**
 * A wrapper for the results of looking for an existing SSv5 daemon.
 * 
 * This is needed b/c it's important to distinguish between searching and needing to run again later
 * and a state where there -still is no result- but you don't need to run again.
 * 
 */
public interface DaemonSearchResult {

	/**
	 * The search found nothing and no later retry is needed, unlike AwaitingFiles.
	 */
	enum Nothing implements DaemonSearchResult {
		INSTANCE
	}
	
	/**
	 * Found an instance we care about interacting with.
	 */
	public static final class AcceptableDaemon implements DaemonSearchResult {

		private final SlcDaemonSharedData daemon;
		
		public AcceptableDaemon(final SlcDaemonSharedData daemon) {
			this.daemon = daemon;
		}
		
		public SlcDaemonSharedData daemon() {
			return daemon;
		}
	}
	
	/**
	 * There's a directory that is expected to fill in files soon.
	 */
	public static final class AwaitingFiles implements DaemonSearchResult {
		
		private final List<DataDirectoryStatus> awaiting;
		
		public AwaitingFiles(final List<DataDirectoryStatus> awaiting) {
			// The list is stored as given, not copied, so later changes by the caller show
			// through.
			this.awaiting = awaiting;
		}
		
		public List<DataDirectoryStatus> awaiting() {
			return awaiting;
		}
	}

}
