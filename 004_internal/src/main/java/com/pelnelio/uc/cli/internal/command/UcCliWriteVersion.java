/*
 * Implements a hidden picocli command that writes version content, produced from the CLI daemon
 * creator instance, into a new file at the path given as its only positional argument, resolved
 * through the output's resolve method. It creates any missing parent directories, refuses to
 * overwrite an existing file, and returns 0 on success. It returns -1 if the file already exists
 * or if an IOException is logged as a user error.
 */
package com.pelnelio.uc.cli.internal.command;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.uc.cli.internal.command.mixin.BaseOptions;
import com.pelnelio.uc.cli.internal.daemon.creator.CliDaemonCreator;
import com.pelnelio.uc.cli.internal.daemon.creator.OSGiDaemonVersionInfo;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "write-version",
        hidden = true,
        description = "internal method to write out all plugin versions for a given Simplicity Studio installation.")
public class UcCliWriteVersion implements Callable<Integer> {

    @Mixin
    private BaseOptions cliConfig;

    @ParentCommand
    private CliRoot root;

    /**
     * The raw argument is passed through feedback.resolve before use.
     */
    @Parameters(description = "location relative to current working directory to write out .version file", index = "0")
    String writeOut;

    @Override
    public Integer call() {
        ICliOutput feedback = root.feedback(cliConfig);

        Path destination = feedback.resolve(writeOut);
        try {
            return writeOutVersionFile(feedback.resolve(writeOut), feedback);
        } catch (IOException e) {
            // This catches IOExceptions from creating the parent directories as well as from
            // writing the file.
            feedback.unifiedLogger().userError("Errors writing to version file: " + destination, e);
            return -1;
        }
    }

    private static int writeOutVersionFile(final Path destination,
                                           final ICliOutput feedback) throws IOException {

        Path parent = destination.getParent();
        // Parent directories are created before the existence check, so they remain even when an
        // existing file causes the command to stop.
        if (!Files.exists(parent)) {
            Files.createDirectories(parent);
        }

        // An existing file is left untouched, and the command ends with -1 instead of overwriting
        // it.
        if (Files.exists(destination)) {
            feedback.err().println("File already exists: cannot create version file at " + destination);
            return -1;
        }

        // The content is produced only once the destination is known to be free.
        String versionFileContents = OSGiDaemonVersionInfo.create(CliDaemonCreator.INSTANCE).versionContent();

        FileUtils.writeFileContents(destination.toFile(), versionFileContents);

        feedback.out().println("Wrote version file to " + destination);

        return 0;
    }
}
