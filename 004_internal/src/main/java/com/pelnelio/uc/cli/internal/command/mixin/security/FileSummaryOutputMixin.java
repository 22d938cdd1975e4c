/*
 * Writes the caller's sorted set of paths to a summary file, one absolute path per line, but only
 * when the --summary-output option was given. The target is resolved through the feedback object
 * and rejected with an error message if it is a directory. Otherwise its parent directories are
 * created, and an existing file is reported and then replaced.
 */
package com.pelnelio.uc.cli.internal.command.mixin.security;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedSet;

import picocli.CommandLine;

public final class FileSummaryOutputMixin {
    @CommandLine.Option(names = {"--summary-output"}, description = "Name (or path) to a summary file that will have " +
                                                        "included in it a list, in sorted order, of all " +
                                                        "files used during either signing or verification. " +
                                                        "You may use this to confirm if certain files are " +
                                                        "becoming part of a signature when they shouldn't, " +
                                                        "or if important files are being missed. If the " +
                                                        "file already exists, it is overwritten.", paramLabel = "SUMMARY_FILE")
    private String summaryFileOutput;

    public void writeSummaryIfRequested(SortedSet<Path> summary, ICliOutput feedback) throws IOException {
        // Without the option this method does nothing and prints no message.
        if(summaryFileOutput != null) {
            Path outputFile = feedback.resolve(summaryFileOutput);

            //Check its not a directory.
            if(Files.isDirectory(outputFile)) {
                feedback.err().println("Cannot print summary to " + summaryFileOutput + ": is a directory.");
                // Returns without throwing, so the caller's command still completes; only the
                // error stream shows the problem.
                return;
            }

            //Create the directories if required
            Files.createDirectories(outputFile.getParent());

            //Create the file if required
            if(Files.exists(outputFile)) {
                feedback.out().println("Summary file already exists -- overwriting.");
            } else {
                Files.createFile(outputFile);
            }

            // newBufferedWriter with no options truncates an existing file, so lines from a longer
            // earlier summary do not remain; the set's sort order decides the line order.
            try(BufferedWriter writer = Files.newBufferedWriter(outputFile)) {
                for(Path sum : summary) {
                    writer.write(sum.toAbsolutePath().toString());
                    writer.newLine();
                }

                feedback.out().println("Wrote out summary of files into " + outputFile);
            }
        }
    }
}
