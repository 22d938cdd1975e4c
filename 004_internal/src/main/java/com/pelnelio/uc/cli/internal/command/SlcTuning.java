/*
 * Hidden command that times repeated framework loads of an SDK at a chosen thread count and saves
 * the timings as CSV. Picocli fills the options and injects the root command before call() runs.
 * call() checks that the output's parent folder exists and resolves the SDK location, then hands
 * off to timeReading. timeReading may remove a named cache, does one untimed single-threaded load,
 * times each run, echoes every row, and writes the whole CSV at the end.
 */
package com.pelnelio.uc.cli.internal.command;

import com.google.common.base.Stopwatch;
import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.uc.cli.internal.command.exception.SdkRequiredException;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;

import picocli.CommandLine;

/**
 * Based on the number of allowable threads, loads the framework the given number of times
 * and records the time to a file.
 */
@CommandLine.Command(name = "tuning",  description = "Runs a tuning test where a variable number of threads are used to load an sdk. Timing results are output.", hidden = true)
public class SlcTuning implements Callable<Integer> {
  @CommandLine.Mixin private BaseOptions cliConfig;
  @CommandLine.Mixin private CliSdk sdkBase;
  @CommandLine.ParentCommand private CliRoot root;

  @CommandLine.Option(names = {"-o", "--output"}, required = true,
      paramLabel = "DESTINATION_FILE",
      description = "Destination of .csv file with generated timings")
      private String output;

  @CommandLine.Option(names = {"-t", "--threads"},
      defaultValue = "4",
      paramLabel = "THREADS",
      description = "number of threads. Default is ${DEFAULT-VALUE}")
      private int threads;

  @CommandLine.Option(names = {"-r", "--runs"},
      defaultValue = "20",
      paramLabel = "NUMBER_OF_RUNS",
      description = "number of times to run framework load. Default is ${DEFAULT-VALUE}")
      private int runs;

  @CommandLine.Option(names = {"-c", "--cache"},
      paramLabel = "CACHE_NAME",
      description = "if set, a cache will be used with the given name in the current directory, and created if it does not exist. If 'clear' is set to true, then an existing cache will be removed.")
      private String useCacheName;  


  @CommandLine.Option(names = {"-x", "--clear"},
      description = "clears the cache if it exists before attempting tuning test.")
      private boolean clearCache; 


  @Override
  public Integer call() {
    ICliOutput feedback = root.feedback(cliConfig);
    Path outputLocation = feedback.resolve(output);
    // A bare file name with no parent skips this check; otherwise the parent must already be a
    // directory, since it is never created.
    if (outputLocation.getParent() != null) {
      if (!Files.isDirectory(outputLocation.getParent())) {
        feedback.err().println("Cannot run test: output location not accessible");
        // Fails before any SDK load, so no time is spent on a run whose results could not be
        // saved.
        return -1; 
      }       
    }
    // When no SDK location can be worked out, SdkRequiredException is thrown instead of returning
    // an exit code.
    return sdkBase.calculatedSdkLocation(feedback)
        .map(superLoc->timeReading(superLoc, outputLocation, threads, runs, useCacheName, clearCache, feedback))
            .orElseThrow(()-> new SdkRequiredException());
  }

  /**
   * Returns IApplication.EXIT_OK on success or -1 on any IOException; other exceptions from the
   * framework loads propagate to the caller.
   */
  public static int timeReading(Path superLoc, Path output, int nThreads, int nRuns, String cache, boolean clear, ICliOutput feedback) {
    try {
      // The cache is cleared only when a name is given, and it is resolved in the SDK folder (the
      // folder of a given .slcs). A cache directory is emptied first, so that Files.delete can remove it.
      if (clear && cache != null) {
        Path cacheLoc = (Files.isDirectory(superLoc) ? superLoc : superLoc.getParent()).resolve(cache);
        if (Files.exists(cacheLoc)) {
          FileUtils.deleteDirectoryContents(cacheLoc.toFile());
          Files.delete(cacheLoc);
        }
      }

      File f = superLoc.toFile();


      // single-threaded warm-up load before the timed runs
      UcFramework.fromFileTune(f, 1, 1, null, true, feedback.unifiedLogger());      

      // The header has three columns, and each row ends with the platform line separator held in
      // LF.
      StringBuilder csv = new StringBuilder()
          .append("Threads,Run #,Time")
          .append(LF);

      // With nRuns of zero or less the loop is skipped and the file holds only the header.
      for (int run = 0; run<nRuns; run++) {   
        Stopwatch ucLoad = Stopwatch.createStarted();
        // Uses nThreads for both thread arguments and passes the cache name, which is null when
        // --cache was not given.
        UcFramework.fromFileTune(f, nThreads, nThreads, cache, true, feedback.unifiedLogger());
        ucLoad.stop();
        long elapsed = ucLoad.elapsed(TimeUnit.MILLISECONDS);
        // Runs are numbered from 0, so a first run with 4 threads that takes 1234 ms produces the
        // row "4,0,1234".
        String result = nThreads + "," + run + "," + elapsed + LF;

        feedback.out().print(result);
        csv.append(result);
      }
      feedback.out().println("entire csv contents: ");

      String results = csv.toString();
      feedback.out().println(results);

      // The file is written only after every run finishes, so a failure during a load leaves no
      // partial CSV; an existing file is overwritten.
      try (BufferedWriter os = Files.newBufferedWriter(output)){
        os.write(results);
      }

    } catch (IOException e) {
      // Errors go to the standard output stream, not the error stream, and to the log.
      String msg = "Tuning could not be completed due to " + e.getClass().getCanonicalName() + " " + e.getMessage();
      feedback.out().println(msg);
      Log.error(msg);
      return -1;
    }
    return IApplication.EXIT_OK;
  }

  private static final String LF = System.lineSeparator();
}
