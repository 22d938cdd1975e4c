package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public final class SlcDaemonSharedFile
{
	public SlcDaemonSharedFile(int portNumber, long processId, Path runningFile, Path versionFile, boolean fileCreated)
	{
		this.portNumber = portNumber;
		this.processId = processId;
		this.fileCreated = fileCreated;
		this.runningFile = runningFile;
		this.versionFile = versionFile;
	}

    /**
     * This is not a race condition free method! Consider additional testing and creation methods.
     *
     * @return if a usable running file exists, then it is returned. if not, stale or broken files
     *          have likely been cleaned up and the result is empty.
     */
	public static Optional<SlcDaemonSharedFile> loadSharedFile(ISlcDaemon daemon, DaemonVersionInfo ourInfo, boolean checkVersions) throws IOException
    {
		var parent = daemon.location();
		var prefix = daemon.filename();

		// Creating the directory keeps newDirectoryStream from failing on a first run.
		if (Files.exists(parent) == false)
		{
			Files.createDirectories(parent);
		}

        // there may be multiple daemon shared files; invalid or stale ones are cleaned up
        //  while searching for a usable one.
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(parent, p -> isARunningFile(p, prefix)))
        {
            for (var p : dir)
            {
                var bread = readRunningFile(p);
                if (bread.isEmpty())
                {
                    // the file could not be read as a daemon file, so remove it.
                    Files.delete(p);
                    continue;
                }

                var shared = bread.get();
                var versionFile = shared.versionFile;
                if (Files.exists(versionFile) == false)
                {
                    // there is a daemon file with no version file, so remove it.
                    Files.delete(p);
                    continue;
                }

                // the version file exists; check whether it matches ours.
                var ourVersion = ourInfo;
                if (ourInfo != null && checkVersions)
                {
                    var sameVersion = ourVersion.strictVersionCompare(versionFile);
                    switch (sameVersion)
                    {
                        case SAME:
                            // no changes, we allow the shared file to continue to
                            // be used.
                            return Optional.of(shared);

                        case DIFFERENT:
                            // only remove the files if the owning process is no longer running,
                            // otherwise it's just two daemons running at the same time and we shouldn't interfere

                            cleanupIfNeeded(p, shared);
                            continue;

                        // Both files are removed here without checking whether the owning process
                        // is still running.
                        case BROKEN:
                            // there was a version file issue, so just clean it up
                            Files.delete(versionFile);
                            Files.delete(p);
                            continue;

                        default:
                            // Fails loudly if a new comparison result is added without a case
                            // here.
                            throw new RuntimeException("Missing case statement: " + sameVersion);
                    }
                }

                // versions are not checked; the first valid shared file is used.
                return Optional.of(shared);
            }
        }

        return Optional.empty();
    }

    private static boolean isARunningFile(Path p, String prefix)
    {
        if (Files.isDirectory(p))
        {
            return false;
        }

        var fileName = p.getFileName().toString();
        // Version files share the prefix, so names ending in "version" are excluded. A running
        // file whose own name ends that way is skipped too.
        return fileName.startsWith(prefix) && fileName.endsWith("version") == false;
    }

    private static void cleanupIfNeeded(Path p, SlcDaemonSharedFile shared) throws IOException
    {
        // verify that we're not removing an existing daemon instance
        var hasProcessId = ProcessHandle.of(shared.processId());
        if (hasProcessId.isEmpty())
        {
            // no process with that id, clean up.
            Files.delete(p);
            Files.delete(shared.versionFile);
        }
    }

    public static Optional<SlcDaemonSharedFile> readRunningFile(Path p)
    {
		if (Files.isRegularFile(p) == false)
        {
            return Optional.empty();
        }

		long pid;
		int portNumber;
		String versionFile;
		try
		{
			var props = FileUtils.readProperties(p.toFile());
			// All three keys are required. A partial file counts as unreadable, and loadSharedFile
			// deletes it.
			if (props.containsKey(PROP_PROCESS_ID) == false ||
					props.containsKey(PROP_PORT_NUMBER) == false ||
					props.containsKey(PROP_VERSION_FILE) == false)
            {
                return Optional.empty();
            }

			pid = Long.parseLong(props.getProperty(PROP_PROCESS_ID));
			portNumber = Integer.parseInt(props.getProperty(PROP_PORT_NUMBER));
			versionFile = props.getProperty(PROP_VERSION_FILE);
		} catch (NumberFormatException | IOException e) {
            Log.info("Issue interpreting shared file " + p + " due to " + e.getMessage(), e);
            return Optional.empty();
		}

		if (TextUtils.isEmpty(versionFile))
		{
			// no version file name given, so the file is not usable.
            return Optional.empty();
		}

		// fileCreated is false because this record was read from disk rather than written by this
		// process.
		return Optional.of(new SlcDaemonSharedFile(portNumber, pid, p, p.getParent().resolve(versionFile), false));
	}

	/**
	 * Deletes nothing while a process with the recorded id exists, including when called from that
	 * process itself.
	 */
	public void delete() throws IOException {
        cleanupIfNeeded(runningFile, this);
    }

	public int portNumber()
	{
		return this.portNumber;
	}
	
	public long processId()
	{
		return this.processId;
	}

    public Path versionFile()
    {
        return this.versionFile;
    }
	
	public Path runningFile()
	{
		return this.runningFile;
	}

	public boolean newlyCreated()
    {
        return this.fileCreated;
    }

	/**
	 * The file holding the port number, process id and version file name of this daemon
	 */
	private final Path runningFile;

	/**
	 * The file containing the version information for this daemon
	 */
	private final Path versionFile;

	/**
	 * True for records the creator has just written, false for ones read back by readRunningFile.
	 */
	private final boolean fileCreated;
	
	// the port number of the daemon
	private final int portNumber;
	
	// the process id of the daemon
	private final long processId;
	
	// property keys of the running file
	public static final String PROP_PORT_NUMBER = "port_number";
	public static final String PROP_PROCESS_ID = "process_id";
	public static final String PROP_VERSION_FILE = "version_file";
	
}
