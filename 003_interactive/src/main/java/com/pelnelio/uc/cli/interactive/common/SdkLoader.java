package com.pelnelio.uc.cli.interactive.common;

import com.pelnelio.java.utils.Result;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.UcFramework;
import com.pelnelio.uc.cli.interactive.internal.CliFramework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Loads a framework, as well as an associated cache directory.
 */
public class SdkLoader {
    private SdkLoader() {
        throw new RuntimeException("SdkLoader is a static utility class do not instantiate");
    }

    /** Represents an error loading the sdk. */
    public static final class SdkLoadError {
        /**
         * Create a new error.
         * @param ex the exception that occurred when loading, if present.
         * @param msg the message.
         */
        private SdkLoadError(Throwable ex, String msg) {
            this.ex = ex;
            this.msg = msg;
        }

        public String message() {
            return msg;
        }

        public Optional<Throwable> exception() {
            return Optional.ofNullable(ex);
        }

        private Throwable ex;
        private String msg;
    }
    /**
     * Loads a sdk from a directory.
     * @param sdkPath the sdk directory.
     * @param cacheFile the sdk cache file.
     * @return the sdk object, or an error.
     */
    public static Result<UcFramework.UcFrameworkContainer, SdkLoadError> loadSdk(Path sdkPath, String cacheFile) {
        // After this, the existence check and the error message refer to the sdk.yml inside the
        // directory, so a directory without one fails as "No sdk found".
        if (Files.isDirectory(sdkPath)) { // append the sdk.yml to the directory if present
            sdkPath = sdkPath.resolve("sdk.yml");
        }
        if (!Files.exists(sdkPath)) {
            return Result.err(new SdkLoadError(null, "No sdk found at " + sdkPath));
        }

        try {
            // The cache is always enabled, and the location is whatever the caller passes.
            return Result.ok(UcFramework.parserBuilder()
                    .setCacheLocation(cacheFile)
                    .setUseCache(true)
                    .parse(sdkPath.toFile()));
        } catch (IOException e) {
            // Only IOException becomes an error result. Any other exception from parsing reaches
            // the caller.
            return Result.err(new SdkLoadError(e, "Error loading sdk: " + e.getMessage()));
        }
    }

    /**
     * Loads a sdk from a string path which represents the sdk path.
     * @param currentDirectory the current working directory.
     * @param userPath the path to the sdk.
     * @param cacheFile the cache file.
     * @param feedback a cli output for feedback.
     * @return a loaded framework.
     */
    public static Optional<CliFramework> loadAndVerifySdk(Path currentDirectory, String userPath, String cacheFile, CliOutput feedback) {
        // A relative user path is resolved against the given currentDirectory, not the process
        // working directory. Normalizing then removes "." and ".." segments.
        Path sdkPathRaw = Paths.get(userPath);
        if (!sdkPathRaw.isAbsolute()) {
            sdkPathRaw = currentDirectory.resolve(userPath);
        }
        return loadAndVerifySdk(sdkPathRaw.normalize(), cacheFile, feedback);
    }

    /**
     * Loads a sdk from a path.
     * @param sdkFile the sdk file.
     * @param cacheFile the cache file.
     * @param feedback a cli output for feedback.
     * @return a loaded framework.
     */
    public static Optional<CliFramework> loadAndVerifySdk(Path sdkFile, String cacheFile, CliOutput feedback) {

        Result<UcFramework.UcFrameworkContainer, SdkLoadError> result = loadSdk(sdkFile, cacheFile);

        // On failure the error is reported on the err stream and the result is empty, so no
        // framework is returned.
        Optional<UcFramework.UcFrameworkContainer> container = result.mapError(error -> {
            feedback.err.println("The sdk could not be loaded.");
            error.exception().ifPresent(e -> feedback.err.println("Caused by: " + e.getMessage()));
            feedback.err.println(error.message());
        });

        Optional<IUcFramework> returnFramework = container.map(framework -> {
            // Parse errors are only reported, on the out stream. The framework is still returned
            // below.
            if (!framework.errors().isEmpty()) {
                feedback.out.println("Errors occurred in parsing the sdk: ");
                feedback.out.println(framework.errors().stream().map(Object::toString).collect(Collectors.joining(System.lineSeparator())));
            }

            if (!framework.warnings().noIssues()) {
                feedback.out.println("This SDK has some metadata issues. These did not prevent the sdk from loading, but may indicate that some .slcc files are malformed.");
                feedback.out.println(framework.warnings().toPrettyString());
            }

            feedback.out.println("Loaded " + framework.framework().name());
            return framework.framework();
        });


        // The wrapper gets sdkFile exactly as passed, which may be a directory; the sdk.yml
        // resolution inside loadSdk does not carry back here.
        return returnFramework.map(f -> { return new CliFramework(f, sdkFile); }) ; // wrap the framework for the cli
    }
}
