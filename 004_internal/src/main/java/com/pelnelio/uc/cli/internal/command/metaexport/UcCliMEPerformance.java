/*
 * Exports the outgoing performance analytics files as one merged JSON file and can then empty that
 * folder. call requires --output or --clear, runs handleMerge when an output path is set and the
 * folder exists, and clears only after that step returned normally. handleMerge reads the files in
 * name order through readOrNull, which logs and drops unreadable ones, and folds them with
 * mergeJson into one object. That object is written only if it holds events. Feedback comes from
 * the parent export-metadata command.
 */
package com.pelnelio.uc.cli.internal.command.metaexport;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.platform.api.rcp.core.analytics.route.BuiltInAnalyticsRoutes;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

/**
 * Represents command line arguments for extracting performance data
 */
@CommandLine.Command(name = "performance", description = "Exports performance data to a given location as a single file.")
public class UcCliMEPerformance implements Callable<Integer> {
    /**
     * Printed when the outgoing folder is missing or when no file in it could be parsed.
     */
    private static final String NO_PERF_DATA = "No performance data available -- nothing exported.";

    @CommandLine.ParentCommand
    private UcCliMetadataExport root;

    @CommandLine.Option(names = { "-o", "--output" }, paramLabel = "OUTPUT_FILE",
            description = "Output file to put all analytics into. This will be in the same form as the "
                    + "analytics packets, but will collapse  what may be many files into a single "
                    + "analytic file that can be sent to developers.")
    private String outputPath;

    @CommandLine.Option(names = { "-x", "--clear" },
            description = "Clears out the performance data after the export is done. In other words, attempting to "
                    + "export again will not produce any output, as the data was internally removed. Data will only "
                    + "be cleared if the export was successful. Be careful with the exported file if you use this "
                    + "option, as the data cannot be exported again! Be aware that SLC already has a max file limit "
                    + "for performance data and will adhere to that already.")
    private Boolean clear;

    @Override
    public Integer call() throws Exception {
        final ICliOutput feedback = root.session();

        // clear is a Boolean, so null means the option was not given; with neither option the
        // command does nothing and exits 1.
        if (clear == null && outputPath == null) {
            feedback
                .out()
                .println("Specify at least one of the option to export, clear, or both. Nothing was done.");
            return 1;
        }

        // With only --clear given, this block is skipped and the data is deleted without being
        // exported.
        if (outputPath != null) {
            final Path localStorage = BuiltInAnalyticsRoutes.performance().outgoing();
            if (Files.exists(localStorage)) {
                // False means malformed analytics JSON; returning here keeps the data from being
                // cleared.
                if (!handleMerge(localStorage, feedback)) {
                    return 1;
                }
            } else {
                feedback.out().println(NO_PERF_DATA);
            }
        }

        // Clearing runs after the export step. An IOException thrown by the export, or malformed
        // analytics JSON, leaves this method before this point.
        if (Boolean.TRUE.equals(clear)) {
            FileUtils.deleteDirectoryContents(BuiltInAnalyticsRoutes.performance().outgoing().toFile());
        }

        return 0;
    }

    /**
     * Merges all performance files found in the given location, in file name order, into the single output file.
     * 
     * @param localStorage
     *            location of the performance files
     * @param feedback
     *            output used for messages and path resolution
     * @return false if a performance file was malformed analytics JSON, so nothing was exported
     * @throws IOException
     *             on failure
     */
    private boolean handleMerge(final Path localStorage, ICliOutput feedback) throws IOException {
        // Entries are sorted by file name, so for a.json and b.json the events of a.json come
        // first in the output.
        try (Stream<Path> fileListing = Files.list(localStorage)) {
            // Unparseable files become null and are filtered out; the rest are folded into one
            // fresh JSONObject that mergeJson fills in place.
            JSONObject merged =
                    fileListing
                        .sorted((p1, p2) -> p1.getFileName().compareTo(p2.getFileName()))
                        .map(p -> readOrNull(p, feedback))
                        .filter(Objects::nonNull)
                        .reduce(new JSONObject(), this::mergeJson);

            // A missing events key means no file survived readOrNull, so nothing is written.
            if (merged.has("events")) {
                final Path finalOutput = feedback.resolve(outputPath);
                if (!Files.exists(finalOutput.getParent())) {
                    Files.createDirectories(finalOutput.getParent());
                }

                if (!Files.exists(finalOutput)) {
                    Files.createFile(finalOutput);
                }

                // The default write options truncate an existing file, so an earlier export is
                // overwritten; the JSON is indented by four spaces.
                try (final BufferedWriter writer = Files.newBufferedWriter(finalOutput, StandardCharsets.UTF_8)) {
                    writer.write(merged.toString(4));
                }
            } else {
                feedback.out().println(NO_PERF_DATA);
            }
        } catch (JSONException e) {
            feedback
                .unifiedLogger()
                .userError("Could not complete operation: malformed analytics JSON: "
                        + e.getLocalizedMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * The first object folded in supplies studio and version and starts the events array; later
     * objects add only their events. Example: files with 2 and 3 events give 5 events, with studio
     * and version from the first file.
     */
    public JSONObject mergeJson(JSONObject accumulator, JSONObject next) {
        if (!accumulator.has("studio")) {
            accumulator.put("studio", next.getJSONObject("studio"));
            accumulator.put("version", next.getInt("version"));
            accumulator.put("events", new JSONArray());
        }

        final JSONArray events = accumulator.getJSONArray("events");
        final JSONArray nextEvents = next.getJSONArray("events");
        for (int i = 0; i < nextEvents.length(); i++) {
            events.put(nextEvents.getJSONObject(i));
        }
        return accumulator;
    }

    /**
     * Returns null after logging when the file is not JSON or cannot be read, so the merge skips
     * it instead of failing.
     */
    public JSONObject readOrNull(final Path p, ICliOutput feedback) {
        try {
            return new JSONObject(FileUtils.readFileContents(p, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            feedback
                .unifiedLogger()
                .userError("Internal anlaytics error: Performance data captured was NOT in json format for file "
                        + p
                        + ": "
                        + e.getLocalizedMessage(), e);
        } catch (IOException e) {
            feedback
                .unifiedLogger()
                .userError("Could not read " + p + " to process performance logs due to: " + e.getLocalizedMessage(),
                    e);
        }
        return null;
    }
}
