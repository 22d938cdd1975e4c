package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.java.utils.thread.PelnelioThreadFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

public final class DaemonUtils {
    /** File in every data directory that holds the process id and port of the daemon using it */
    public static final String RUNNING_FILE_NAME = ".running";
    
    /** Optional file in every data directory that indicates the version string of the program */
    public static final String VERSION_FILE_NAME = ".version";
    
    /** File in every data directory used as a synchronisation primitive between different concurrent processes */
    public static final String LOCK_FILE_NAME = ".lock";
    
    /** Property key for a process ID in {@link #RUNNING_FILE_NAME} within the shared {@code .running} file. */
    public static final String PROP_PROCESS_ID = "process_id";

    /** Property key for a port number in {@link #RUNNING_FILE_NAME} within the shared {@code .running} file. */
    public static final String PROP_PORT_NUMBER = "port_number";

    /** Age in milliseconds used when deciding whether a leftover create lock may be removed. */
    private static final long ALLOWED_LOCK_AGE_MS = 100L;

    /**
     * A thread pool used to watch during contention over a {@code .lock} file. The returned futures are used to provide a
     * timeout condition.
     */
    private static final ExecutorService lockWatcherPool = Executors.newFixedThreadPool(1,
        PelnelioThreadFactory.withName("daemon-lock-watcher").setDaemon(true).create());

    /**
     * A thread pool for the checks to wait for running files across any given data directory. Uses a single thread.
     */
    private static final ExecutorService runningWatcherPool = Executors.newFixedThreadPool(1,
        PelnelioThreadFactory.withName("daemon-running-file-watcher")
            .setDaemon(true).create());

    /**
     * The total number of attempts at creating a lock file. If this number is exceeded, then there's likely an issue in the
     * data directory.
     */
    private static final int TOTAL_LOCK_ACQ_ATTEMPTS = 100;

    /**
     * Default number of seconds to wait for an awaiting {@code .running} file to be filled in.
     */
    private static final int TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S = 30;

    /**
     * Tests swap this through mockOutProcessFunctions. Every pid lookup and liveness check in this
     * class goes through it.
     */
    private static IDaemonProcessFunctions daemonProcessFunctions = DaemonProcessFunctions.INSTANCE;

    /**
     * Returns a stream suitable for iterating over the data directories for a specific daemon.
     *
     * @param parent
     *            the shared parent data directory
     * @param creator
     *            the daemon creator
     * @return a stream of data directories for daemon {@code creator}
     */
    private static Stream<Path> dataDirIterate(Path parent, ISlcDaemon creator) throws IOException {
        // Files.list holds an open directory handle, so callers must close the stream, as both do
        // with try-with-resources. Names are compared as strings, so for daemon name "d", "d10"
        // sorts before "d2". Any directory whose name merely starts with the daemon name matches.
        return Files.list(parent)
            .filter(p -> p.getFileName().toString().startsWith(creator.daemonName())
                         && Files.isDirectory(p)).sorted((p1, p2) -> {
                return p1.getFileName().toString().compareTo(p2.getFileName().toString());
            });
    }

    /**
     * Searches the top-level data directory to see if any data folder exists that could be used.
     * <p>
     * Awaiting data directories (those with {@code .running} files under {@link #RUNNING_FILE_NAME} will be taken into
     * account, although the first instance of an awaiting file will be used in particular (sorted by data directory name to
     * break any possible ties) and will be waited upon. It's possible that that data directory will never be filled and its
     * creator will die, so continuing along without a call to {@link #waitForRunning(List, DaemonVersionInfo, IInfoTracer)}
     * first would be perilous.
     * </p>
     * <p>
     * In cases where nothing can be found, the status will not be reporting any found directories and no conclusions should
     * be drawn. It is possible that: a) a daemon could launch in mere milliseconds before one could continue and b) another
     * process could have launched and killed itself due to cooperation rules with another process.
     * </p>
     * 
     * @param creator
     *            the creator
     * @param ourVersion
     *            version of the current program, where {@code null} can be used to represent any active and awaiting files no
     *            matter the version
     * @param logger
     *            for logging data
     * @return the search result. If no data directories were found, no conclusions should be drawn from the result. Thus,
     *         this status may report that nothing is found.
     * @throws IOException
     *             on I/O problems
     */
    public static DaemonSearchResult searchForMatchingOrAwaiting(ISlcDaemon creator, DaemonVersionInfo ourVersion,
        IInfoTracer logger) throws IOException {
        
        logger.daemonLog(() -> "Searching for matching/awaiting files for " + creator.daemonName()
                               + (ourVersion != null ? " using version matching" : " ignoring versions"));
        
        Path parent = creator.location();
        if (!Files.isDirectory(parent)) {
            logger.daemonLog(() -> "Creator location " + creator.location() + " not even a directory.");
            return DaemonSearchResult.Nothing.INSTANCE;
        }

        List<DataDirectoryStatus> awaitingData = new ArrayList<>();
        DataDirectoryStatus existingDaemon = null;
        
        try (var dirs = dataDirIterate(parent, creator)) {
            // Find the most relevant result we could make use of and yield it back
            for (Path dataDirectory : StreamUtils.iterableOf(dirs)) {
                // checkDataDirectory can delete .running and .version as a side effect. A search
                // therefore also cleans invalid, mismatched or dead directories it passes over.
                Optional<DataDirectoryStatus> status = checkDataDirectory(dataDirectory, ourVersion, true, logger);
                if (status.isPresent()) {
                    DataDirectoryStatus stat = status.get();
                    
                    // The loop stops at the first directory, in name order, that is either
                    // awaiting or complete. So awaitingData holds at most one entry, and an
                    // awaiting directory sorted earlier hides a complete one sorted later.
                    if (stat.runningFileStatus().isAwaiting()) {
                        logger.daemonLog(() -> "Found awaiting file: " + stat.runningFile());
                        
                        awaitingData.add(stat);
                        break;
                    } else if (stat.sharedData().isPresent()) {
                        SlcDaemonSharedData shared = stat.sharedData().get();
                        logger.daemonLog(() -> "Found a complete .running file: " + stat.runningFile()
                                               + "[ pid: " + shared.processId() + " ]");
                        
                        existingDaemon = stat;
                        break;
                    }
                }
            }
        }
        
        if (existingDaemon != null) {
            assert existingDaemon.sharedData().isPresent() : "Detected an existing daemon but did not properly check " +
                "shared data availability.";
            
            return new DaemonSearchResult.AcceptableDaemon(existingDaemon.sharedData().get());
        } else if (!awaitingData.isEmpty()) {
            return new DaemonSearchResult.AwaitingFiles(Collections.unmodifiableList(awaitingData));
        }

        logger.daemonLog(() -> "No running daemons, no awaiting files. Nothing of any substance found");
        
        return DaemonSearchResult.Nothing.INSTANCE;
    }

    /**
     * Attempts to hand off an awaiting data directory by searching through the existing data folders and reusing an unused
     * one, or creating a new folder using the rules established by {@link ISlcDaemon#newFolder()}.
     * <p>
     * An existing data directory is reused only if it has no {@code .running} file. Its {@code .version} file is removed
     * and an empty {@code .running} file is created while holding the directory's {@link #LOCK_FILE_NAME}. If no such
     * directory exists, a new one is created with an empty {@code .running} file.
     * </p>
     * <p>
     * In cases where a dead process is occupying an awaiting file, it is up to the caller to clean that out.
     * </p>
     * 
     * @param creator
     *            the creator
     * @param logger
     *            for logging data
     * @return the created directory or a reused directory
     * @throws IOException
     *             on I/O problems
     * @implNote This performs no checks as to whether the data directory that is returned has a proper process or live
     *           running instance.
     */
    public static Path ensureCreatedNewAwaitingDataDirectory(ISlcDaemon creator, IInfoTracer logger)
        throws IOException {
        // Another process may create the location concurrently. The exception only escapes as a
        // failure if the location is still missing afterwards.
        try {
            if (!Files.exists(creator.location()))
                Files.createDirectories(creator.location());
        } catch (FileAlreadyExistsException e) {
            if (!Files.exists(creator.location()))
                throw new IOException("Creation of directory failed, but subsequent check shows it does not exist: "
                                      + e.getMessage(),
                    e);
        }

        try (var dirs = dataDirIterate(creator.location(), creator)) {
            
            for (Path dataDirectory : StreamUtils.iterableOf(dirs)) {
                Path runningFileExpected = dataDirectory.resolve(RUNNING_FILE_NAME);

                // The check for .running and its creation happen under the directory lock. This
                // keeps two processes from both claiming the same unused directory.
                try (DataDirLock lock = acquireLock(dataDirectory.resolve(LOCK_FILE_NAME), logger)) {
                    if (!Files.exists(runningFileExpected)) {
                        // If this directory exists and has no running file of any sort, we can reuse it
                        cleanDataFolder(dataDirectory, logger);
                        // An empty .running file is the awaiting state that readRunningFile
                        // reports and other processes wait on.
                        Files.createFile(runningFileExpected);

                        logger.daemonLog(() -> "Reusing an old data directory: "
                                               + dataDirectory);
                        return dataDirectory;
                    }
                }
            }
        }

        Path newDataFolder = creator.newFolder();

        try {
            Files.createDirectory(newDataFolder);

            Path runningFile = newDataFolder.resolve(RUNNING_FILE_NAME);
            Files.createFile(runningFile);

            logger.daemonLog(() -> "Created a new data directory at " + newDataFolder);
        } catch (FileAlreadyExistsException e) {
            logger.daemonLog(() -> "Another process beat us to creating " + newDataFolder);
        }

        return newDataFolder;
    }

    /**
     * Checks a data directory to ensure it matches everything established by the contract of {@link DaemonUtils}.
     * <p>
     * In trivial cases, an awaiting data directory will automatically satisfy all requirements. The returned directory status
     * for this case will not have shared data.
     * </p>
     * <p>
     * In cases where the directory ends up being incorrect, its {@code .running} and {@code .version} files will be deleted
     * according to the stipulations of this contract:
     * </p>
     * <ul>
     * <li>failure and/or inconsistencies to read a {@code .running} shared file</li>
     * <li>a detection that the data folder is no longer actively being cared for</li>
     * <li>a mismatch between the expected version and the currently running version, if we were passed an expected version
     * in the first place</li>
     * </ul>
     * 
     * @param dataDir
     *            the directory to inspect data directory
     * @param ourInfo
     *            <b>optional</b> version information for what we're concerned with, and whether to clean if needed
     * @param checkVersions
     *            whether to compare the data directory version against {@code ourInfo}
     * @param logger
     *            for logging data
     * @return the directory data if it worked, and an {@link Optional#empty()} if something was off and may be tainted
     * @throws IOException
     *             on I/O issues
     * @throws IllegalArgumentException
     *             if {@code dataDir} is not a directory (but a file!)
     */
    public static Optional<DataDirectoryStatus> checkDataDirectory(Path dataDir, DaemonVersionInfo ourInfo,
        boolean checkVersions, IInfoTracer logger) throws IOException {
        
        if (Files.isRegularFile(dataDir))
            throw new IllegalArgumentException("Expecting data directory but got a file: " + dataDir);
        logger.daemonLog(() -> "Checking data directory status of " + dataDir);
        
        Path runningFile = dataDir.resolve(RUNNING_FILE_NAME);
        
        if (!Files.exists(runningFile)) {
            logger.daemonLog(() -> "No .running file at " + runningFile);   
            return Optional.empty();
        }
        
        RunningFileRead possibleFile = readRunningFile(runningFile);
        if (possibleFile instanceof RunningFileRead.EmptyStates emptyState) {
            // Only a corrupted file is cleaned here. NO_RUNNING_FILE (for example .running being a
            // directory) and AWAITING both fall through and return a status without shared data.
            if (emptyState == RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE) {
                logger.daemonLog(() -> "Invalid .running file, so cleanup operation is occurring in "
                        + dataDir);
                            
                Files.delete(runningFile);
                Files.deleteIfExists(dataDir.resolve(VERSION_FILE_NAME));
                return Optional.empty();
            }
            logger.daemonLog(() -> "Awaiting or otherwise unknown .running file at " + dataDir);
            
            return Optional.of(new DataDirectoryStatus(null, possibleFile, dataDir));
        }
        
        assert possibleFile instanceof RunningFileRead.ProperFile : "Controlled interface RunningFileRead had an " +
            "unaccounted for type added -- " + possibleFile.getClass().getName();
        SlcDaemonSharedData loadedShared = ((RunningFileRead.ProperFile) possibleFile).sharedData();
        
        // A filled in .running file without a .version file is treated as invalid
        Path versionFile = loadedShared.versionFile();

        // A filled .running without .version is invalid. Only .running is removed, since there is
        // no .version to delete.
        if (!Files.exists(versionFile)) {
            logger.daemonLog(() -> "valid .running file with no .version at " + loadedShared.dataFolder());
                    
            Files.delete(runningFile);
            return Optional.empty();
        }
        
        // Without both ourInfo and checkVersions, a filled file is accepted without checking
        // whether its process is alive.
        if (ourInfo != null && checkVersions) {
            DaemonVersionInfo.VersionComparison versionComparison = ourInfo.strictVersionCompare(versionFile);

            switch (versionComparison) {
                case SAME:
                    boolean hadToClean = cleanupIfNeeded(runningFile, versionFile, loadedShared, logger);
                    
                    if (hadToClean)
                        return Optional.empty();
                    
                    return Optional.of(new DataDirectoryStatus(loadedShared, possibleFile, dataDir));
                // A different version is removed only if its process is dead. A live daemon of
                // another version is left in place but never returned.
                case DIFFERENT:
                    cleanupIfNeeded(runningFile, versionFile, loadedShared, logger);
                    return Optional.empty();
                // A broken .version is deleted together with .running whether or not its process
                // is alive.
                case BROKEN:
                    logger.daemonLog(() -> "Broken .version file, performing cleanup operation in "
                                          + loadedShared.dataFolder());
                    
                    Files.delete(versionFile);
                    Files.delete(runningFile);
                    
                    return Optional.empty();
            }
            
            // This is reachable only if VersionComparison gains a constant the switch does not
            // cover.
            throw new RuntimeException("Missing case statement: " + versionComparison);
        }
        
        logger.daemonLog(() -> "Data directory found at " + loadedShared.dataFolder());

        return Optional.of(new DataDirectoryStatus(loadedShared, possibleFile, dataDir));
    }

    /**
     * Indicates whether the process id listed in {@code shared} file matches the one active in this Java program.
     * 
     * @param shared
     *            the parsed and read shared data
     * @return true if it represents <em>our</em> process, false if not
     */
    public static boolean isSharedDataOurs(SlcDaemonSharedData shared) {
        // This compares only the pid, so shared data written by this process under any data
        // directory counts as ours.
        if (shared.processId() == daemonProcessFunctions.currentProcessId())
            return true;
        return false;
    }

    /**
     * Executes a positional cleanup operation based on whether the data directory indicated itself as active and is, in
     * fact, not running.
     * 
     * @param file
     *            the shared {@code .running} file
     * @param versionFile
     *            the version file of the data directory
     * @param shared
     *            parsed shared data about the data directory
     * @param logger
     *            for logging data
     * @return true if a cleanup was ensued, false if not
     * @throws IOException
     *             on cleanup issues
     */
    public static boolean cleanupIfNeeded(Path file, Path versionFile, SlcDaemonSharedData shared, IInfoTracer logger)
        throws IOException {

        if (!daemonProcessFunctions.isProcessActive(shared.processId())) {
            logger.daemonLog(() -> "Data directory at "
                                  + shared.dataFolder()
                                  + " represents a non-running process, so it will be cleaned.");
          
            // Both files must exist here. Files.delete throws NoSuchFileException otherwise, and
            // if .running fails to delete, .version is left as it was.
            Files.delete(file);
            Files.delete(versionFile);
            return true;
        }

        return false;
    }

    /**
     * Executes a positional cleanup operation based on whether the data directory indicated itself as active and is, in
     * fact, not running.
     * 
     * @param shared
     *            the parsed shared data
     * @param logger
     *            for logging data
     * @return true if a cleanup was ensued, false if not
     * @throws IOException
     *             on cleanup issues
     */
    public static boolean cleanupIfNeeded(SlcDaemonSharedData shared, IInfoTracer logger) throws IOException {
        return cleanupIfNeeded(shared.runningFile(), shared.versionFile(), shared, logger);
    }

    /**
     * Performs the common-sense cleanup operations on a data directory to ensure the next usage of {@code dataFolder} can start
     * fresh. This will <em>not</em> remove any other files.
     * 
     * @param dataFolder
     *            the data directory
     * @param logger
     *            for logging data
     */
    public static void cleanDataFolder(Path dataFolder, IInfoTracer logger) throws IOException {
        logger.daemonLog(() -> "Running a cleanup on data folder " + dataFolder);
        
        // .version is removed before .running. A directory left half-cleaned then has a .running
        // without .version, which checkDataDirectory treats as invalid and removes. .lock and any
        // other files are kept.
        Path possibleVersion = dataFolder.resolve(VERSION_FILE_NAME);
        if (Files.deleteIfExists(possibleVersion))
            logger.daemonLog(() -> "Removed version file: " + possibleVersion);

        Path possibleRunning = dataFolder.resolve(RUNNING_FILE_NAME);
        if (Files.deleteIfExists(possibleRunning))
            logger.daemonLog(() -> "Removed running file: " + possibleRunning);
    }

    /**
     * Reads the {@link #RUNNING_FILE_NAME} file and reports its state.
     * 
     * @param sharedFile
     *            the path to the shared file. The shared file may be empty, which is a provision to wait accordingly, or have
     *            both {@link #PROP_PROCESS_ID} and {@link #PROP_PORT_NUMBER} represented in the properties file.
     *            <b>Otherwise, the file has incorrect/insufficient properties and is reported as corrupted.</b>
     * @return the parsed {@code sharedFile} if it was parsed properly; {@link RunningFileRead.EmptyStates#NO_RUNNING_FILE}
     *         if it is not a regular file; {@link RunningFileRead.EmptyStates#AWAITING_RUNNING_FILE} if it is empty; and
     *         {@link RunningFileRead.EmptyStates#CORRUPTED_RUNNING_FILE} if properties are missing, cannot be parsed as
     *         numbers, or the file could not be read.
     * @implNote line endings are dependent on the java.io rules.
     */
    public static RunningFileRead readRunningFile(Path sharedFile) {
        if (!Files.isRegularFile(sharedFile))
            return RunningFileRead.EmptyStates.NO_RUNNING_FILE;

        long readPid;
        int readPort;

        try {
            Properties readProps = FileUtils.readProperties(sharedFile.toFile());
            // A file that holds only comment lines also loads as empty and counts as awaiting.
            if (readProps.isEmpty())
                return RunningFileRead.EmptyStates.AWAITING_RUNNING_FILE;

            if (!readProps.containsKey(PROP_PROCESS_ID) || !readProps.containsKey(PROP_PORT_NUMBER))
                return RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE;

            // No range check is made. A port of 70000 or a negative pid parses and is returned as
            // a proper file. Non-numeric text such as "abc" makes the file corrupted.
            readPid = Long.parseLong(readProps.getProperty(PROP_PROCESS_ID));
            readPort = Integer.parseInt(readProps.getProperty(PROP_PORT_NUMBER));
        } catch (NumberFormatException | IOException e) {
            Log.info("Issue interpreting shared file " + sharedFile + " due to " + e.getMessage(), e);
            return RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE;
        }

        return new RunningFileRead.ProperFile(new SlcDaemonSharedData(readPort, readPid, sharedFile.getParent(), false));
    }

    /**
     * Fills in the {@link #RUNNING_FILE_NAME} shared file on behalf of the current Java process with the appropriate pid and
     * port information, and writes out the current version of the program for support deciding when the data directory should
     * be wiped.
     * <p>
     * If the data directory or the {@code .running} file does not exist, nothing is written.
     * </p>
     * <p>
     * A shared lock file {@link #LOCK_FILE_NAME} is used to arbitrate between any competing processes that want to write
     * out fields. This locking is best-effort.
     * </p>
     * 
     * @param versioning
     *            version support
     * @param dataDirectory
     *            the data directory to continue setup on
     * @param creator
     *            daemon creator that made the data directory
     * @param portNumber
     *            the port number to write out
     * @param logger
     *            for logging data
     * @return the prepared data directory file if everything was filled in, or {@link Optional#empty()} if the data
     *         directory or the {@code .running} file does not exist
     * @throws IllegalArgumentException
     *             if {@code dataDirectory} is a file
     * @throws IOException
     *             <ul>
     *             <li>if the {@link #LOCK_FILE_NAME} could not be acquired</li>
     *             <li>if the {@link #LOCK_FILE_NAME} lock was acquired, but {@link #RUNNING_FILE_NAME} or
     *             {@link #VERSION_FILE_NAME} could not be written correctly</li>
     *             </ul>
     */

    public static Optional<SlcDaemonSharedData> fillInRunning(DaemonVersionInfo versioning, Path dataDirectory,
        ISlcDaemon creator, int portNumber, IInfoTracer logger) throws IOException {

        if (!Files.exists(dataDirectory)) {
            logger.daemonLog(() -> "Cannot fill in .running file when data directory does not exist.");
            return Optional.empty();
        }
        if (Files.isRegularFile(dataDirectory))
            throw new IllegalArgumentException("Passed data folder points to a file: " + dataDirectory);

        Properties props = new Properties();

        long pid = daemonProcessFunctions.currentProcessId();

        props.setProperty(PROP_PROCESS_ID, String.valueOf(pid));
        props.setProperty(PROP_PORT_NUMBER, String.valueOf(portNumber));

        Path lockFile = dataDirectory.resolve(LOCK_FILE_NAME);
        Path runningFile = dataDirectory.resolve(RUNNING_FILE_NAME);
        
        try (DataDirLock lock = acquireLock(lockFile, logger)) {
            logger.daemonLog(() -> "Acquired lock for writing out full .running file process id and port data: "
                    + runningFile + " pid " + pid + "port" + portNumber);
            
            // Before writing out contents see if something had happened
            if (!Files.isRegularFile(runningFile)) {
                logger.daemonLog(() -> "Nothing to do -- the .running file did NOT exist. "
                                            + runningFile);

                return Optional.empty();
            }
            
            // Files.newOutputStream truncates an existing .running by default. Properties.store
            // adds comment lines that readers ignore.
            try (OutputStream sharedStream = Files.newOutputStream(runningFile)) {
                props.store(sharedStream, "Autogenerated: do not manually edit, move, or remove! Basically don't " +
                    "touch.");
            }

            // .running is written before .version under the same lock. A crash between the two
            // leaves a .running without .version, which checkDataDirectory removes.
            String versionFileContents = versioning.versionContent();
            Path versionFile = dataDirectory.resolve(VERSION_FILE_NAME);

            if (Files.exists(versionFile))
                Files.delete(versionFile);

            FileUtils.writeFileContents(versionFile.toFile(), versionFileContents);
            logger.daemonLog(() -> ".running file written out with pid and port info successfully: "
                                  + runningFile);

            return Optional.of(new SlcDaemonSharedData(portNumber, pid, dataDirectory, true));
        }
    }

    /**
     * Waits for a set of awaiting files to be filled in, returning the daemon shared data with a runtime port number.
     * <p>
     * Any version mismatches or lack of seen files earlier on will just be handled in a folderwise basis.
     * </p>
     * <p>
     * Uses the default timeout of {@link #TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S} seconds per file.
     * </p>
     * 
     * @param awaitingFiles
     *            sequence of awaiting files to check
     * @param ourVersion
     *            version information for the daemon, or {@code null}, which means that the version check will simply be a read
     *            check on the daemon data itself.
     * @param logger
     *            for logging data
     * @return the shared data, or {@link Optional#empty()} if none became viable
     * @throws RunningFileWaitTimeExceededException
     *             if waiting failed due to an issue with thread execution
     * @throws IOException
     *             on I/O problems
     * @implNote If a {@code null} version is passed, it is the caller's problem to ascertain whether the data folder they have
     *           received is usable.
     */
    public static Optional<SlcDaemonSharedData> waitForRunning(List<Path> awaitingFiles, DaemonVersionInfo ourVersion,
            IInfoTracer logger) throws RunningFileWaitTimeExceededException, IOException {
        return waitForRunningInternal(awaitingFiles, ourVersion, TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S, logger);
    }

    /**
     * Waits for a set of awaiting files to be filled in, returning a single shared data.
     * <p>
     * Any version mismatches or lack of seen files earlier on will just be handled in a folderwise basis.
     * </p>
     * 
     * @param awaitingFiles
     *            sequence of awaiting files to check
     * @param timeoutInSeconds
     *            the timeout to wait for per file; a negative value uses the default timeout
     * @param ourVersion
     *            version information for the daemon, or {@code null}, which means that the version check will simply be a read
     *            check on the daemon data itself.
     * @param logger
     *            for logging data
     * @return the shared data, or {@link Optional#empty()} if none became viable
     * @throws RunningFileWaitTimeExceededException
     *             if waiting failed due to an issue with thread execution
     * @throws IOException
     *             on I/O problems
     * @implNote If a {@code null} version is passed, it is the caller's problem to ascertain whether the data folder they have
     *           received is usable.
     */
    public static Optional<SlcDaemonSharedData> waitForRunning(List<Path> awaitingFiles, DaemonVersionInfo ourVersion,
            int timeoutInSeconds, IInfoTracer logger) throws RunningFileWaitTimeExceededException, IOException {
        // Only negative values fall back to the default of 30. A timeout of 0 makes each wait time
        // out at once unless the watcher has already finished.
        return waitForRunningInternal(awaitingFiles, ourVersion, timeoutInSeconds < 0 ?
                TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S : timeoutInSeconds, logger);
    }

    /**
     * Acquires a lock in a data directory that controls the ability of any process to have access to any slice of the data
     * directory.
     * <p>
     * If the lock file is being released, or can be potentially acquired, then it should be.
     * </p>
     * 
     * @param lockFile
     *            the lock file within the directory
     * @param totalAttempts
     *            the total number of attempts for lock creation to occur
     * @param waitTimePerLockInSeconds
     *            the number of seconds to wait for an existing lock file to be deleted
     * @param logger
     *            logger
     * @param testInject
     *            test injection method to be called after waiting on an existing lock, before an attempt is made to
     *            acquire it
     * @return the data directory lock
     * @throws IOException
     *             on I/O issues
     */
    public static DataDirLock acquireLockInternal(Path lockFile, int totalAttempts, int waitTimePerLockInSeconds,
        IInfoTracer logger, Runnable testInject) throws IOException {
        
        int attemptsRemaining = totalAttempts;
        
        while (true) {
            // This is checked on every pass because the directory can be removed between attempts,
            // and creating .lock there would then fail.
            if (!Files.isDirectory(lockFile.getParent()))
                throw new LockFileAcquisitionException("Can not even try to acquire lock at " + lockFile
                        + " as the parent directory "
                        + (Files.exists(lockFile.getParent()) ? "is a file." : "doesn't exist."));

            if (Files.exists(lockFile)) {
                logger.daemonLog(() -> ".lock exists: " + lockFile
                        + ". We will now wait...");

                WaitForLockFileDeletion theLockWatcher = new WaitForLockFileDeletion(lockFile);

                try {
                    Future<?> await = lockWatcherPool.submit(theLockWatcher);
                    await.get(waitTimePerLockInSeconds, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    logger.daemonLog(() -> ".lock timeout -- checking if it is referring to a dead process: " + lockFile);
                    // A timeout does not give up. The lock is either repaired (holder dead or
                    // content unreadable as a pid) and the loop falls through to a creation
                    // attempt, or repairDeadLock throws because a live process still holds it.
                    repairDeadLock(lockFile, waitTimePerLockInSeconds, logger);
                } catch (ExecutionException ex) {
                    throw new LockFileAcquisitionException(".lock file failed to be acquired due to unexpected issue " +
                        "during execution: " + ex.getMessage(), ex);
                } catch (InterruptedException e) {
                    logger.daemonLog(() -> "Unexpected thread interruption whilst waiting for lock file: "
                                          + lockFile);
                    // After an interrupt, the loop still goes on to try creating the lock, with
                    // the interrupt flag restored for the caller.
                    Thread.currentThread().interrupt();
                } finally {
                    // The lock pool has one thread, and a watcher that is never stopped would spin
                    // forever and block every later lock wait in this process. Setting the flag on
                    // every path (timeout, interrupt or success) frees the thread for the next
                    // submission.
                    theLockWatcher.stop = true;
                }
            }

            if (testInject != null)
                testInject.run();

            try {
                String pid = String.valueOf(daemonProcessFunctions.currentProcessId());

                Path createLockLock = lockFile.getParent().resolve("create_lock.lock");
                boolean created = false;

                try {
                    // Guards the creation of the lock file itself between processes
                    Files.createFile(createLockLock).toFile().deleteOnExit();
                    created = true;

                    // createFile is atomic and throws FileAlreadyExistsException when .lock
                    // already exists. The exists check at the top of the loop can race with
                    // another process, so this throw, caught below, is what actually decides
                    // contention and sends the loop round again.
                    Files.createFile(lockFile);
                    try (BufferedWriter lockWriter = Files.newBufferedWriter(lockFile, StandardCharsets.UTF_8)) {
                        lockWriter.append(pid);
                    }
                } finally {
                    // This always runs. If created is false, the create lock belonged to someone
                    // else or was never made, and cleanUpLockLock decides by age whether to remove
                    // it.
                    cleanUpLockLock(createLockLock, created);
                }

                logger.daemonLog(() -> "Lock created: " + lockFile);
                return new DataDirLock(lockFile);
            } catch (FileAlreadyExistsException | AccessDeniedException ex) {
                logger.daemonLog(() -> "Process contention with creating a new lock, so we will try again: "
                        + lockFile + ". We ran into " + ex.getClass()
                        .getCanonicalName() + " with message " + ex.getMessage());

                final int atR = attemptsRemaining;
                logger.daemonLog(
                    () -> "Lock not acquired: " + lockFile + ". Will try again. There are " + atR + " attempts remaining.");

                if (attemptsRemaining-- < 0) {
                    throw new LockFileAcquisitionException("Tried many too many times (" + totalAttempts
                            + ") to acquire the .lock file and failed. Please ensure that this program has the correct "
                            + "privileges to write to this file, as well as read/write within the data folder.");
                }
            }
        }
    }

    /**
     * Cleans up a lock file that may interfere with an early creation operation.
     *
     * @param lockFile
     *            the lock file
     * @param created
     *            whether this process created {@code lockFile}
     * @throws IOException
     *             on I/O issues
     */
    public static void cleanUpLockLock(Path lockFile, boolean created) throws IOException {
        try {
            if (created) {
                Files.delete(lockFile);
                return;
            }
            boolean isOlder = Files.getLastModifiedTime(lockFile).toInstant()
                    .isBefore(Instant.now().minusMillis(ALLOWED_LOCK_AGE_MS));
            if (isOlder)
                Files.delete(lockFile);

        } catch (NoSuchFileException ignored) {
            // Already gone, nothing to clean up
        }
    }

    /**
     * Performs a repair mechanic for a dead lock, which may be held by a now-dead process. The lock file is deleted if it
     * does not contain a process id, or if the process it names is no longer running.
     * <p>
     * An error would flag an overall issue in the data directory itself and indicate that something should be cleaned up.
     * </p>
     * 
     * @param lockFile
     *            lock file to read and repair
     * @param waitTimePerLockInSeconds
     *            the passed time that a waiter will execute with
     * @param logger
     *            the logger.
     * @throws LockFileAcquisitionException
     *             if a high enough confidence could not be made to determine if a .lock file should be repaired.
     *             Supplementary action is to be taken in the data directory in this case.
     */
    private static void repairDeadLock(Path lockFile, int waitTimePerLockInSeconds, IInfoTracer logger)
        throws LockFileAcquisitionException {
        
        try (BufferedReader reader = Files.newBufferedReader(lockFile, StandardCharsets.UTF_8)) {
            String processIdMaybe = reader.readLine();
            try {
                long processId = Long.parseLong(processIdMaybe);
                
                // Any running process with this pid counts as the owner. A recycled pid therefore
                // keeps the lock treated as live.
                if (daemonProcessFunctions.isProcessActive(processId))
                    throw new LockFileAcquisitionException(".lock file may be stale -- no deletion attempt detected " +
                        "after "
                        + waitTimePerLockInSeconds + " seconds, and it is still owned by a currently running process."
                    );
                
                logger.daemonLog(() -> "Repairing stale .lock at " + lockFile + " held by dead process " + processId);
                
                // The owning process is dead, so the lock can be removed
                Files.delete(lockFile);
            } catch (NumberFormatException e) {
                logger.daemonLog(() -> ".lock at " + lockFile
                        + " + doesn't even make sense. First line was not a number: " + processIdMaybe);
                // An empty lock file also lands here, because readLine returns null and
                // Long.parseLong(null) throws NumberFormatException.
                Files.delete(lockFile);
            }
        } catch (IOException e) {
            // If reading failed because the lock disappeared meanwhile, nothing is thrown and the
            // caller's loop simply retries creation.
            if (Files.exists(lockFile))
                throw new LockFileAcquisitionException("Could not read .lock file at " + lockFile
                        + " to determine deadness state due to " + e.getMessage(), e);
        }
    }

    /**
     * Underlying wait behaviour on one or several awaiting files. Once a viable file is found to meet requirements, it will
     * be immediately returned.
     *
     * @param awaitingFiles
     *            files to iterate and to ensure are filled in
     * @param ourVersion
     *            version information to check against, <b>optional</b>
     * @param timeoutInSeconds
     *            the duration to wait for per file, so that a single dead file does not hold up the others
     * @param logger
     *            daemon logger
     * @return the file found, filled in, and ready to be checked and used, or {@link Optional#empty()} if no such file was
     *         brought to fruition in the timeout period time
     * @throws RunningFileWaitTimeExceededException
     *             if waiting failed due to an issue with thread execution
     * @throws IOException
     *             on I/O issues
     */
    public static Optional<SlcDaemonSharedData> waitForRunningInternal(List<Path> awaitingFiles,
        DaemonVersionInfo ourVersion, int timeoutInSeconds, IInfoTracer logger)
            throws RunningFileWaitTimeExceededException, IOException {
        
        for (Path running : awaitingFiles) {
            logger.daemonLog(() -> "Waiting for " + running + " to fill with contents.");

            final Path home = running.getParent();
            final Path lockFile = home.resolve(LOCK_FILE_NAME);

            long lastModifiedTsMs = -1;

            // The lock is held only for this read and released before the wait below.
            // fillInRunning must take the same lock to write this file, so waiting while holding
            // it would keep the file from ever being filled in.
            try (DataDirLock lock = acquireLock(lockFile, logger)) {
                RunningFileRead result = readRunningFile(running);

                // With a null version, any filled-in file is returned. A file that is already
                // filled needs no wait.
                if (checkDaemonVersion(ourVersion, result.connectedDaemon())) {
                    logger.daemonLog(() -> ".running file must have already been filled in: "
                                          + running);
                    
                    return result.connectedDaemon();
                }

                if (result.isAwaiting())
                    lastModifiedTsMs = Files.getLastModifiedTime(running).toMillis();
            }

            // Only awaiting files are waited upon
            if (lastModifiedTsMs != -1) {
                long lastModifiedConst = lastModifiedTsMs;
                final Future<?> futureResult = runningWatcherPool.submit(() -> {
                    waitForRunningFileModification(running, lastModifiedConst, logger);
                });

                try {
                    futureResult.get(timeoutInSeconds, TimeUnit.SECONDS);

                    logger.daemonLog(() -> ".running file at " + running + " detected modified! Checking for viability.");
                    
                    RunningFileRead secondResult = null;
                    
                    // The file is read again under the lock because fillInRunning writes .running
                    // and .version while holding it. This keeps the reader from seeing a
                    // half-written pair. acquireLock either returns or throws, so secondResult is
                    // never null below.
                    try (DataDirLock secondLock = acquireLock(lockFile, logger)) {
                        secondResult = readRunningFile(running);
                    }

                    if (checkDaemonVersion(ourVersion, secondResult.connectedDaemon())) {
                        logger.daemonLog(() -> ".running file at " + running + " is viable!");
                        return secondResult.connectedDaemon();
                    }

                    // Continue iterating. There may be something on the other one.
                } catch (TimeoutException e) {
                    logger.daemonLog(() -> "A .running file in awaiting state took more than "
                                          + timeoutInSeconds
                                          + " whilst waiting for a proper Daemon process to fill it with content.");

                    // Removing .running and .version makes the directory reusable by
                    // ensureCreatedNewAwaitingDataDirectory. It also makes fillInRunning write
                    // nothing if the slow filler arrives later. The watcher task may still be
                    // polling. Once the file is gone, getLastModifiedTime throws and that task
                    // ends, so the single watcher thread is freed.
                    cleanDataFolder(home, logger);
                } catch (ExecutionException ex) {
                    throw new RunningFileWaitTimeExceededException("A .running file in awaiting state could not be " +
                        "waited for due to an issue with thread execution: " + ex.getMessage(), ex);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the loop goes on to the next awaiting
                    // file.
                    Thread.currentThread().interrupt();
                }
            }
        }

        logger.daemonLog(() -> "No viable .running files found whilst waiting on all of " + awaitingFiles);
        return Optional.empty();
    }

    /**
     * Acquires {@link #LOCK_FILE_NAME} in a data folder. Frequent issues mean that something went wrong in the data
     * directory.
     *
     * @param lockFile
     *            target lock file to create
     * @param logger
     *            for logging data
     * @return the acquired lock
     * @throws IOException
     *             if the lock fails to be created for larger reasons beyond contention, such as filesystem issues. errors are
     *             propagated accordingly.
     * @implNote lock operations on the file system are traditionally never guaranteed, so we must treat this
     *           implementation as loosely reliable
     */
    public static DataDirLock acquireLock(Path lockFile, IInfoTracer logger) throws IOException {
        // The per-lock wait reuses the 30 s running-file timeout, with up to 100 contention
        // retries.
        return acquireLockInternal(lockFile, TOTAL_LOCK_ACQ_ATTEMPTS, TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S, logger,
            null);
    }

    /**
     * Checks the version of a strictly given daemon (as-in, the version file has <strong>to be</strong> present).
     *
     * @param ourVersion
     *            the version of this daemon, or {@code null} which ignores the version and results in a return of
     *            {@code true} if {@code shared} is present
     * @param shared
     *            the version as it may or may not be present
     * @return true if the daemon checks out, false if not
     */
    private static boolean checkDaemonVersion(DaemonVersionInfo ourVersion, Optional<SlcDaemonSharedData> shared) {
        if (shared.isPresent()) {
            SlcDaemonSharedData data = shared.get();

            if (ourVersion == null)
                return true;

            if (ourVersion.strictVersionCompare(data.versionFile()) == DaemonVersionInfo.VersionComparison.SAME)
                return true;
        }
        return false;
    }

    /**
     * Polling loop that waits for a .running file to be modified in any way.
     *
     * @param running
     *            the running file to check and to ensure has changed
     * @param lastModifiedTsMs
     *            the last seen modification time of {@code running} in milliseconds
     * @param logger
     *            for logging data
     */
    private static void waitForRunningFileModification(Path running, long lastModifiedTsMs, IInfoTracer logger) {
        // The first poll sleeps 500 ms and later ones 50 ms. Any change in the millisecond
        // modification time, including a rewrite with the same content, ends the loop.
        int waitTime = 500;

        try {
            long currentModifiedTsMs = lastModifiedTsMs;
            while (currentModifiedTsMs == lastModifiedTsMs) {
                currentModifiedTsMs = Files.getLastModifiedTime(running).toMillis();

                Thread.sleep(waitTime);

                // Set a normal timeout
                waitTime = 50;
            }
        } catch (IOException ex) {
            // No checked exception can be handled properly
            throw new UncheckedIOException(ex.getMessage(), ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.daemonLog(
                () -> "Thread interrupted whilst trying to wait for the .running file at " + running + " to be modified.");
        }
    }

    /**
     * Registers a process function that is globally used within this whole system. Only allowed in JUnit tests.
     *
     * @param newFunctions
     *            the new process functions
     * @return the previously registered functions. do diligence and restore functionality with them
     */
    public static IDaemonProcessFunctions mockOutProcessFunctions(IDaemonProcessFunctions newFunctions) {
        // Only JUnit runs may replace the functions. The returned instance lets the test restore
        // the previous one.
        if (!RuntimeUtils.isJUnitRunning())
            throw new RuntimeException("Mocking out static functions is only allowed in JUnit tests. This should not be " +
                "called in production code!");
        IDaemonProcessFunctions old = daemonProcessFunctions;
        daemonProcessFunctions = newFunctions;
        return old;
    }

    /**
     * Restores default process functions within the constraints of this class. Only allowed in JUnit tests.
     */
    public static void mockRestoreProcessFunctions() {
        if (!RuntimeUtils.isJUnitRunning())
            throw new RuntimeException("Mocking out static functions is only allowed in JUnit tests. This should not be " +
                "called in production code!");
        daemonProcessFunctions = DaemonProcessFunctions.INSTANCE;
    }

    /**
     * Waits until the {@code lockFile} is deleted or the watcher is stopped, blocking the thread meanwhile.
     */
    private static final class WaitForLockFileDeletion implements Callable<Boolean> {

        private final Path lockFile;

        public WaitForLockFileDeletion(Path lockFile) {
            this.lockFile = lockFile;
        }

        @Override
        public Boolean call() throws Exception {
            while (!stop) {
                if (!Files.exists(lockFile))
                    break;

                // This busy-spins without sleeping until the file is gone or stop is set.
                Thread.onSpinWait();
            }

            // This returns true when the lock file vanished and false when stopped. The caller
            // relies only on completion or timeout.
            return !stop;
        }

        volatile boolean stop = false;
    }

    /**
     * External daemon process functions to use as a capability.
     */
    public interface IDaemonProcessFunctions {
        /**
         * Retrieves the current process id of the Java program's running process.
         *
         * @return process id
         */
        long currentProcessId();

        /**
         * Indicates whether the process identified by {@code pid} is running in any shape or form alive.
         *
         * @param pid
         *            target pid to inspect
         * @return true if the process is running, false if not
         */
        boolean isProcessActive(long pid);
    }

    /**
     * Represents a lock over a file.
     */
    public static final class DataDirLock implements AutoCloseable {

        private final Path lockFile;

        private DataDirLock(Path lockFile) {
            this.lockFile = lockFile;
        }

        @Override
        public void close() throws IOException {
            // Closing always deletes the file. If another process removed it first (for example
            // through repairDeadLock), Files.delete throws NoSuchFileException from the
            // try-with-resources close.
            Files.delete(lockFile);
        }

    }

    /**
     * The default process function implementations.
     */
    private enum DaemonProcessFunctions implements IDaemonProcessFunctions {
        INSTANCE;

        @Override
        public long currentProcessId() {
            return ProcessHandle.current().pid();
        }

        @Override
        public boolean isProcessActive(long pid) {
            // ProcessHandle.of is empty when no process with that pid exists, so any live process
            // with the pid counts as active.
            return !ProcessHandle.of(pid).isEmpty();
        }
    }
}
