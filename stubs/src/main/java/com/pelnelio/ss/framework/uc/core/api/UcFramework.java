// Stand-in for the host platform: loads SDK and extension frameworks (with the settings and cache of an SDK descriptor).
package com.pelnelio.ss.framework.uc.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQualityUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.meta.DefaultMetaPathResolver;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine.ParseReportingLevel;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssueGrouper;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.meta.exception.UcParsingException;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.ImmutableSdkExtensionSoftReference;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;
import com.pelnelio.ss.framework.uc.core.internal.api.log.UcCoreLogger;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccParser;
import com.pelnelio.ss.framework.uc.core.internal.cache.ComponentProtoUtilities;
import com.pelnelio.ss.framework.uc.internal.api.sdk.UcSdkProtocolDetector;
import com.pelnelio.ss.platform.api.descriptor.core.trust.DescriptorTrustUtils;
import com.pelnelio.ss.platform.api.sdk.core.SDK;
import com.pelnelio.ss.platform.api.sdk.core.protocol.Protocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Loads an SDK from its .slcs: the header gives id, version and spec version, and any header error
 * returns a LoadedSdk with a null framework. Extensions in folders that pass the trust check load
 * from their .slce files, with ids mangled by extension name. Each .slcc below the SDK folder
 * outside extension/ is then parsed, serially or in a ForkJoinPool, unless a cache whose folder
 * and size@millis stamps match supplies the components. fromFileTune reports issues through the
 * logger, which UcFrameworkParser turns back into error and warning lists, throwing IOException
 * when no framework results.
 */
public final class UcFramework {

    private static final ObjectMapper JSON = new ObjectMapper();

    private UcFramework() {
    }

    public static Path defaultCacheLocation() {
        return Path.of(System.getProperty("user.home"), ".uc", "cache");
    }

    public static String defaultCacheName() {
        return "uc_framework.cache";
    }

    /**
     * Parses the SDK in sdkDir (its folder, its .slcs or its sdk.yml) on parseThreads threads, reading and writing the cache named
     * cacheName in the SDK folder (no cache when null); the stand-in lists files on the calling thread.
     */
    public static IUcFramework fromFileTune(File sdkDir, int parseThreads, int fileThreads, String cacheName, boolean writeCache,
            IUnifiedLogger logger) {
        Path given = sdkDir.toPath().toAbsolutePath().normalize();
        Path folder = Files.isRegularFile(given) ? given.getParent() : given;
        Path slcs = given.toString().endsWith(".slcs") || given.endsWith("sdk.yml") ? given : slcsIn(folder);
        UcFrameworkConstructor settings = new UcFrameworkConstructor().setUseCache(cacheName != null)
                .setWriteCache(writeCache && cacheName != null).setLogger(logger).setCacheLocation(folder).setCacheName(cacheName);
        LoadedSdk loaded = loadSdk(slcs, settings, parseThreads);
        loaded.errors().forEach(error -> logger.userError(error.toString(), null));
        loaded.warnings().forEach(warning -> logger.userWarning(warning.toString(), null));
        return loaded.framework();
    }

    private static Path slcsIn(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> found = files.filter(f -> f.toString().endsWith(".slcs")).toList();
            if (found.size() != 1) {
                throw new UcException("Expected one .slcs file in " + folder + ", found " + found.size());
            }
            return found.get(0);
        } catch (IOException e) {
            throw new UcException("Cannot list " + folder + ": " + e.getMessage(), e);
        }
    }

    /** What loading an SDK gave: its framework (null when its .slcs cannot be used) and the issues met. */
    public record LoadedSdk(UcSdkFramework framework, List<ParseIssue> errors, List<ParseIssue> warnings) {
    }

    /**
     * Reads the .slcs (id, label, version, spec_version), its bundled extensions (extension/<dir>/*.slce) and every
     * .slcc below its folder but not below extension/. The components come from the settings' cache file when it was
     * written for the same SDK files (paths, sizes and times); otherwise they are parsed and, without errors, cached.
     */
    public static LoadedSdk loadSdk(Path slcs, UcFrameworkConstructor settings, int threads) {
        List<ParseIssue> errors = new ArrayList<>();
        List<ParseIssue> warnings = new ArrayList<>();
        Path folder = slcs.toAbsolutePath().normalize().getParent();
        Map<?, ?> model = readHeader(slcs, errors);
        Optional<UcSdkReference> reference = model == null ? Optional.empty() : reference(model, slcs, errors);
        int specVersion = 0;
        if (model != null && model.get("spec_version") != null) {
            try {
                specVersion = Integer.parseInt(String.valueOf(model.get("spec_version")));
            } catch (NumberFormatException e) {
                errors.add(new ParseIssue(slcs, "spec_version is not a number", null, "spec_version", 1));
            }
        }
        if (reference.isEmpty() || !errors.isEmpty()) {
            return new LoadedSdk(null, errors, warnings);
        }
        UcSdkFramework framework = new UcSdkFramework(folder.toFile(), reference.get(), text(model, "label"), specVersion);
        try {
            List<Path> extensionFolders = UcSdkProtocolDetector.getSdkExtensionPaths(folder).toList();
            for (Path extensionFolder : extensionFolders) {
                // an extension loads only when trusted or validly signed
                if (Stream.of(Protocol.registry().detectInDirectory(extensionFolder.toFile(), false, null))
                        .noneMatch(p -> DescriptorTrustUtils.hasValidTrustState(p, SDK.manager(), null))) {
                    continue;
                }
                for (Path slce : filesBelow(extensionFolder, ".slce", null, false)) {
                    UcFrameworkExtContainer extension = loadExtension(slce, settings.reportingLevel, warnings);
                    errors.addAll(extension.errors());
                    if (extension.framework() != null) {
                        framework.addExtension((UcExtensionFramework) extension.framework());
                    }
                }
            }
            List<Path> slccs = filesBelow(folder, ".slcc", folder.resolve("extension"), true);
            Map<String, String> stamp = stamp(slcs, slccs);
            List<IUcComponent> components = settings.useCache ? readCache(settings, folder, stamp) : null;
            boolean parsed = components == null;
            if (parsed) {
                IMetaParseEngine engine = UcFactory.parseEngine();
                engine.setReportingLevel(settings.reportingLevel);
                components = parseAll(slccs, folder, engine, threads, errors);
                engine.errors().forEach(errors::add);
                engine.warnings().forEach(warnings::add);
            }
            for (IUcComponent component : components) {
                if (!framework.add(UcComponent.builder(component).setFramework(framework).build())) {
                    errors.add(new ParseIssue(component.metaSource().path(), "A component of id " + component.id() + " exists already", null, "id", 1));
                }
            }
            if (parsed && settings.writeCache && errors.isEmpty()) {
                writeCache(settings, folder, stamp, framework.allComponents().toList());
            }
        } catch (IOException e) {
            errors.add(new ParseIssue(folder, "Cannot read the SDK: " + e.getMessage(), e, null, 1));
        }
        return new LoadedSdk(framework, errors, warnings);
    }

    /** Reads the .slce (id, label, version) and every .slcc below its folder. */
    public static UcFrameworkExtContainer loadExtension(Path slce) {
        return loadExtension(slce, ParseReportingLevel.DEV, new ArrayList<>());
    }

    private static UcFrameworkExtContainer loadExtension(Path slce, ParseReportingLevel level, List<ParseIssue> warnings) {
        List<ParseIssue> errors = new ArrayList<>();
        Map<?, ?> model = readHeader(slce, errors);
        Optional<UcSdkReference> reference = model == null ? Optional.empty() : reference(model, slce, errors);
        if (reference.isEmpty()) {
            return new UcFrameworkExtContainer(null, errors);
        }
        Path folder = slce.toAbsolutePath().normalize().getParent();
        UcExtensionFramework extension = new UcExtensionFramework(folder.toFile(), reference.get(), text(model, "label"));
        IMetaParseEngine engine = UcFactory.parseEngine();
        engine.setReportingLevel(level);
        try {
            ImmutableSdkExtensionSoftReference soft = ImmutableSdkExtensionSoftReference.make(reference.get().name());
            for (IUcComponent component : parseAll(filesBelow(folder, ".slcc", null, true), folder, engine, 1, errors)) {
                String id = UcAdditionalFrameworkUtils.mangleIdIfNeeded(component.id(), soft);
                if (!extension.add(UcComponent.builder(component).setId(id).setFramework(extension).build())) {
                    errors.add(new ParseIssue(component.metaSource().path(), "A component of id " + id + " exists already", null, "id", 1));
                }
            }
        } catch (IOException e) {
            errors.add(new ParseIssue(folder, "Cannot read the extension: " + e.getMessage(), e, null, 1));
        }
        engine.errors().forEach(errors::add);
        engine.warnings().forEach(warnings::add);
        return new UcFrameworkExtContainer(errors.isEmpty() ? extension : null, errors);
    }

    /** The mapping of a .slcs or .slce; null (with an error) when it cannot be read. */
    private static Map<?, ?> readHeader(Path file, List<ParseIssue> errors) {
        try (InputStream in = Files.newInputStream(file)) {
            return UcFactory.yamlReader().readMap(in, file.toString());
        } catch (IOException e) {
            errors.add(new ParseIssue(file, "Cannot read " + file + ": " + e.getMessage(), e, null, 1));
            return null;
        }
    }

    /** The id and semantic version of a .slcs or .slce. */
    public static Optional<UcSdkReference> reference(Map<?, ?> model, Path file, List<ParseIssue> errors) {
        String id = text(model, "id");
        if (id == null || id.isBlank()) {
            errors.add(new ParseIssue(file, "No id", null, "id", 1));
            return Optional.empty();
        }
        Result<SdkSemanticVersion, String> version = SdkSemanticVersion.createIf(text(model, "version"));
        if (!version.isOK()) {
            errors.add(new ParseIssue(file, "Bad version: " + version.error(), null, "version", 1));
            return Optional.empty();
        }
        return Optional.of(UcSdkReference.createWithSemver(id, version.okValue()));
    }

    private static String text(Map<?, ?> model, String key) {
        Object value = model.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** The files with that ending below folder (or only in it), sorted, leaving out what is below skip. */
    private static List<Path> filesBelow(Path folder, String ending, Path skip, boolean deep) throws IOException {
        try (Stream<Path> files = deep ? Files.walk(folder) : Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().endsWith(ending) && Files.isRegularFile(f))
                    .filter(f -> skip == null || !f.startsWith(skip)).sorted().toList();
        }
    }

    /** Parses each .slcc with paths relative to root, on threads threads; a file that cannot be read is an error. */
    private static List<IUcComponent> parseAll(List<Path> slccs, Path root, IMetaParseEngine engine, int threads, List<ParseIssue> errors)
            throws IOException {
        SlccParser parser = new SlccParser(DefaultMetaPathResolver.fromFile(root), ComponentQualityUtils.getAllQualitiesFor(0), null);
        Function<Path, IUcComponent> parse = slcc -> {
            try {
                return parser.parse(engine, UcFactory.source(slcc));
            } catch (UcParsingException e) {
                engine.error(new ParseIssue(slcc, e.getMessage(), e, null, 1));
                return null;
            }
        };
        if (threads <= 1) {
            return slccs.stream().map(parse).filter(Objects::nonNull).toList();
        }
        ForkJoinPool pool = new ForkJoinPool(threads);
        try {
            return pool.submit(() -> slccs.parallelStream().map(parse).filter(Objects::nonNull).toList()).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("Parsing was stopped: " + e.getMessage(), e);
        } finally {
            pool.shutdown();
        }
    }

    /** Each file read with its size and time of change. */
    private static Map<String, String> stamp(Path slcs, List<Path> slccs) throws IOException {
        Map<String, String> stamp = new TreeMap<>();
        for (Path file : Stream.concat(Stream.of(slcs), slccs.stream()).toList()) {
            stamp.put(file.toAbsolutePath().normalize().toString(), Files.size(file) + "@" + Files.getLastModifiedTime(file).toMillis());
        }
        return stamp;
    }

    /** The cached components when the cache was written for these files; null otherwise. */
    private static List<IUcComponent> readCache(UcFrameworkConstructor settings, Path folder, Map<String, String> stamp) {
        Path file = settings.cacheFile().orElse(null);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonNode cache = JSON.readTree(file.toFile());
            if (!folder.toString().equals(cache.path("sdk").asText()) || !JSON.convertValue(stamp, JsonNode.class).equals(cache.path("stamp"))) {
                return null;
            }
            List<IUcComponent> components = new ArrayList<>();
            for (JsonNode entry : cache.path("components")) {
                components.add(ComponentProtoUtilities.toComponent(JSON.writeValueAsBytes(entry.path("data")),
                        UcFactory.source(Path.of(entry.path("source").asText()))));
            }
            log(settings, "Read " + components.size() + " components from the cache " + file);
            return components;
        } catch (IOException e) {
            log(settings, "Cannot use the cache " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static void writeCache(UcFrameworkConstructor settings, Path folder, Map<String, String> stamp, List<IUcComponent> components) {
        Path file = settings.cacheFile().orElse(null);
        if (file == null) {
            return;
        }
        try {
            ObjectNode cache = JSON.createObjectNode();
            cache.put("sdk", folder.toString());
            cache.set("stamp", JSON.convertValue(stamp, JsonNode.class));
            ArrayNode entries = cache.putArray("components");
            for (IUcComponent component : components) {
                ObjectNode entry = entries.addObject();
                entry.put("source", component.metaSource().path().toString());
                entry.set("data", JSON.readTree(ComponentProtoUtilities.toCacheComponent(component)));
            }
            Files.createDirectories(file.getParent());
            JSON.writeValue(file.toFile(), cache);
            log(settings, "Wrote " + components.size() + " components to the cache " + file);
        } catch (IOException e) {
            log(settings, "Cannot write the cache " + file + ": " + e.getMessage());
        }
    }

    private static void log(UcFrameworkConstructor settings, String message) {
        if (settings.logger != null) {
            settings.logger.internalInfo(message, null);
        }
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

    // Members the uc> console (003) calls.
    public static UcFrameworkParser parserBuilder() {
        return new UcFrameworkParser();
    }

    /** Parses the SDK in a folder, or of its .slcs or sdk.yml, or in the folder of another given file, through fromFileTune. */
    public static final class UcFrameworkParser {

        private String cacheLocation;
        private boolean useCache;

        private UcFrameworkParser() {
        }

        /** The cache name; null for the default one. */
        public UcFrameworkParser setCacheLocation(String cacheLocation) {
            this.cacheLocation = cacheLocation;
            return this;
        }

        public UcFrameworkParser setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /** The framework with the errors and warnings that parsing it reported to the user. */
        public UcFrameworkContainer parse(File sdkFile) throws IOException {
            List<ParseIssue> errors = new ArrayList<>();
            List<ParseIssue> warnings = new ArrayList<>();
            IUnifiedLogger log = UcCoreLogger.unifiedLogger();
            IUnifiedLogger collecting = new IUnifiedLogger() {
                @Override
                public void userWarning(String message, Throwable throwable) {
                    warnings.add(new ParseIssue(null, message, throwable, null, 0));
                }

                @Override
                public void userError(String message, Throwable throwable) {
                    errors.add(new ParseIssue(null, message, throwable, null, 1));
                }

                @Override
                public void internalInfo(String message, Throwable throwable) {
                    log.internalInfo(message, throwable);
                }

                @Override
                public void internalWarning(String message, Throwable throwable) {
                    log.internalWarning(message, throwable);
                }

                @Override
                public void internalError(String message, Throwable throwable) {
                    log.internalError(message, throwable);
                }
            };
            // A folder, its .slcs, or its sdk.yml (the older layout's name of the SDK file, with the .slcs keys).
            File descriptor = sdkFile.isDirectory() || sdkFile.getName().equals("sdk.yml") || sdkFile.getName().endsWith(".slcs")
                    ? sdkFile : sdkFile.getParentFile();
            IUcFramework framework = fromFileTune(descriptor, 1, 1, cacheLocation, useCache, collecting);
            if (framework == null) {
                throw new IOException(errors.stream().map(ParseIssue::message).collect(java.util.stream.Collectors.joining("; ")));
            }
            return new UcFrameworkContainer(framework, errors, ParseIssueGrouper.fromIssues(warnings.stream()));
        }
    }

    /** A parsed framework, the errors met parsing it, and its warnings by file. */
    public record UcFrameworkContainer(IUcFramework framework, Collection<ParseIssue> errors, ParseIssueGrouper warnings) {
    }
}
