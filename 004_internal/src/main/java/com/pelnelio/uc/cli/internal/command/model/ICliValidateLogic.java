/*
 * Checks that a validation target exists before handing it to a supplied validator. subRunValidate
 * first resolves the given path through the feedback object, and if that is not a regular file it
 * re-resolves the path against the SDK root. It then reports and returns 1 for a missing path or a
 * directory, and otherwise returns whatever validateFile returns.
 */
package com.pelnelio.uc.cli.internal.command.model;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.uc.cli.internal.model.ICliOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public interface ICliValidateLogic {
    int validateFile(Path resolverLocation, Path fileLocation, Set<ComponentQuality> validQualities, ICliOutput feedback);

    static int subRunValidate(Path resolverLocation, String pathToFile, Set<ComponentQuality> validQualities, ICliValidateLogic validateLogic, ICliOutput feedback) {
        Path fileLocation = feedback.resolve(pathToFile);
        if (!Files.isRegularFile(fileLocation)) {
            feedback.out().println("Could not resolve " + fileLocation + " in current directory. Attempting to resolve against sdk root");
            // The fallback result is used even if it does not exist either; the checks below then
            // catch that.
            fileLocation = FileUtils.resolve(resolverLocation, pathToFile);
        }

        feedback.out().println("Validating " + fileLocation.getFileName() + " using sdk " + resolverLocation);

        if (!Files.exists(fileLocation)) {
            feedback.err().println(fileLocation + " not found.");
            return 1;
        }

        if (Files.isDirectory(fileLocation)) {
            feedback.err().println(fileLocation + " not a file.");
            return 1;
        }

        return validateLogic.validateFile(resolverLocation, fileLocation, validQualities, feedback);
    }
}
