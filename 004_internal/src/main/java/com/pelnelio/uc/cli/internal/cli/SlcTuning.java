package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Stopwatch;
import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.api.cli.WorkingDirectory;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;

/**
 * Tuning operation to look at results of using different number of threads to load repo.
 */
public class SlcTuning implements UcCliOperation {

    /**
     * Short option names. The long forms ("sdk", "output", ...) are written out only in
     * createMainOptions.
     */
    private static final String OPT_SDK = "s";
    private static final String OPT_THREADS = "t";
    private static final String OPT_RUNS = "r";
    private static final String OPT_OUTPUT = "o";
    private static final String OPT_CACHE = "c";
    private static final String OPT_CLEAR = "x";

    @Override
    public int run(String[] args, CliOutput feedback) {
        Options cOptions = createMainOptions();
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine programInput = parser.parse(cOptions, args);

            // Both -s and -o are required options, so the parser already throws a ParseException
            // when either is missing. These asserts only restate that, and only when assertions
            // are enabled.
            String superString = programInput.getOptionValue(OPT_SDK);
            assert superString != null : "Required option 'sdk' not found";

            String outputLocation = programInput.getOptionValue(OPT_OUTPUT);
            assert outputLocation != null : "Required option 'output' not found";
            Path output = feedback.resolve(outputLocation);
            // A bare file name has no parent and skips this check. Only the parent directory is
            // checked here; the file itself is created or overwritten later.
            if (output.getParent() != null) {
                if (!Files.isDirectory(output.getParent())) {
                    feedback.err.println("Cannot run test: output location not accessible");
                    return -1;
                }
            }

            String threads = programInput.getOptionValue(OPT_THREADS, "4");
            // A non-numeric value throws NumberFormatException. The generic handler below catches
            // it and returns -1 without showing the usage text.
            int nThreads = Integer.parseInt(threads);

            String runs = programInput.getOptionValue(OPT_RUNS, "20");
            int nRuns = Integer.parseInt(runs);

            String cache = programInput.getOptionValue(OPT_CACHE);
            boolean clear = programInput.hasOption(OPT_CLEAR);

            // This is resolved against the process working directory, whereas the output path goes
            // through feedback.resolve.
            Path superLoc = WorkingDirectory.workingDirectory().resolve(superString);
            if (!Files.exists(superLoc)) {
                feedback.err.println("Can't find super location: " + superLoc);
                return -1;
            }

            return timeReading(superLoc, output, nThreads, nRuns, cache, clear, feedback);
        } catch (ParseException e) {
            feedback.err.println("Error reading command line parameters: " + e.getMessage());
            // Only parse errors print the usage text; any other failure returns -1.
            return UcCli.showHelp(cOptions, usage(), feedback);
        } catch (Exception e) {
            feedback.err.println("Unexpected Exception during command line processing: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String name() {
        return "tuning";
    }

    @Override
    public String usage() {
        return new StringBuilder("-").append(name())
                .append(" [(t)hreads]")
                .append(" [(s)dk]")
                .append(" [(r)uns]")
                .append(" [(c)ache]")
                .append(" [(x)clear cache data]")
                .append(" [csv (o)utput]")
                .toString();
    }

    @Override
    public String description() {
        return "Runs a tuning test where a variable number of threads are used to load an sdk. "
                + "Timing results are output.";
    }

    private static Options createMainOptions() {
        Options cOptions = new Options();

        cOptions.addRequiredOption(OPT_SDK, "sdk", true, "Location of super repo's sdk yaml file");
        cOptions.addRequiredOption(OPT_OUTPUT, "output", true, "Destination of .csv file with generated timings");

        cOptions.addOption(OPT_THREADS, "threads", true, "number of threads. Default is 4");
        cOptions.addOption(OPT_RUNS, "runs", true, "number of times to run framework load. Default is 20");
        cOptions.addOption(OPT_CACHE, "cache", true, "if set, a cache will be used with the given name in the current "
                + "directory, and created if it does not exist. If 'clear' is set to true, then an existing cache will "
                + "be removed.");
        cOptions.addOption(OPT_CLEAR, "clear", false, "clears the cache if it exists before attempting tuning test.");

        return cOptions;
    }

    /**
     * @param superLoc       Location of sdk.yaml file of the super repository.
     * @param output         Location of .csv file to output the generated
     *                       timings.
     * @param nThreads       The number of threads to use when loading the sdk.
     * @param nRuns          The number of times to load the sdk.
     * @param cache          Name of the cache to use for the loading, or null
     *                       for none.
     * @param clear          Flag for whether or not the cache should be deleted
     *                       before the loading.
     * @param feedback       contains console stream feedback.
     * @return '0' on success.
     * @throws Exception if loading the sdk or writing the output fails.
     */
    public static int timeReading(Path superLoc, Path output, int nThreads, int nRuns,
                                  String cache, boolean clear, CliOutput feedback) throws Exception {
        // The clear flag does nothing unless a cache name is also given. The cache path is
        // resolved in the SDK folder, the folder of the sdk.yaml file.
        if (clear && cache != null) {
            Path cacheLoc = (Files.isDirectory(superLoc) ? superLoc : superLoc.getParent()).resolve(cache);
            if (Files.exists(cacheLoc)) {
                FileUtils.deleteDirectoryContents(cacheLoc.toFile());
                Files.delete(cacheLoc);
            }
        }
        File f = superLoc.toFile();

        // untimed warm-up load
        UcFramework.fromFileTune(f, 1, 1, null, true);

        // The warm-up above uses one thread and a null cache, so its one-time start-up cost is not
        // counted in run 0. Each CSV row is threads, run number from 0, and milliseconds; for
        // example, 4 threads with a first run of 1234 ms gives "4,0,1234". With nRuns of 0 or
        // less, only the header is written.
        StringBuilder csv = new StringBuilder("Threads,Run #,Time")
                .append(LINE_SEPARATOR);
        for (int run = 0; run < nRuns; run++) {
            // Only the framework load is timed. Printing and appending happen after the stopwatch
            // stops.
            Stopwatch ucLoad = Stopwatch.createStarted();
            // Every timed run passes the same count for both thread parameters.
            UcFramework.fromFileTune(f, nThreads, nThreads, cache, true);
            ucLoad.stop();
            long elapsed = ucLoad.elapsed(TimeUnit.MILLISECONDS);
            String result = nThreads + "," + run + "," + elapsed + LINE_SEPARATOR;
            feedback.out.print(result);
            csv.append(result);
        }
        feedback.out.println("entire csv contents: ");
        // The results are printed before the file is written, so they stay visible on the console
        // if the write fails.
        String results = csv.toString();
        feedback.out.println(results);
        // An existing file is truncated, and any write failure propagates out of timeReading.
        try (BufferedWriter os = Files.newBufferedWriter(output)) {
            os.write(results);
        }
        return IApplication.EXIT_OK;
    }

    /**
     * This is the platform line separator, so CSV lines end in CRLF on Windows and LF elsewhere.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
}
