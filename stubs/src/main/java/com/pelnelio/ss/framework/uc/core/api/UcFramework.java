// Stand-in for the host platform: framework loading settings (cache) and the result of loading an extension.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine.ParseReportingLevel;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class UcFramework {

    private UcFramework() {
    }

    public static Path defaultCacheLocation() {
        return Path.of(System.getProperty("user.home"), ".uc", "cache");
    }

    public static String defaultCacheName() {
        return "uc_framework.cache";
    }

    /** Parses the SDK in sdkDir with the given thread counts, reading and writing the named cache. */
    public static IUcFramework fromFileTune(File sdkDir, int parseThreads, int fileThreads, String cacheName, boolean writeCache,
            IUnifiedLogger logger) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The settings an SDK descriptor keeps for loading its framework. */
    public static final class UcFrameworkConstructor {

        private boolean useCache = true;
        private boolean writeCache = true;
        private IUnifiedLogger logger;
        private ParseReportingLevel reportingLevel = ParseReportingLevel.DEV;
        private Path cacheLocation;
        private String cacheName;

        public UcFrameworkConstructor setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public UcFrameworkConstructor setWriteCache(boolean writeCache) {
            this.writeCache = writeCache;
            return this;
        }

        public UcFrameworkConstructor setLogger(IUnifiedLogger logger) {
            this.logger = logger;
            return this;
        }

        public UcFrameworkConstructor setReportingLevel(ParseReportingLevel reportingLevel) {
            this.reportingLevel = reportingLevel;
            return this;
        }

        public UcFrameworkConstructor setCacheLocation(Path cacheLocation) {
            this.cacheLocation = cacheLocation;
            return this;
        }

        public UcFrameworkConstructor setCacheName(String cacheName) {
            this.cacheName = cacheName;
            return this;
        }

        /** The cache file, once both its folder and its name are set. */
        public Optional<Path> cacheFile() {
            return cacheLocation == null || cacheName == null ? Optional.empty() : Optional.of(cacheLocation.resolve(cacheName));
        }
    }

    /** An extension framework (null when it could not be made) and the errors met making it. */
    public record UcFrameworkExtContainer(IUcAdditionalFramework framework, Collection<ParseIssue> errors) {

        public UcFrameworkExtContainer {
            errors = List.copyOf(errors);
        }
    }
}
