/*
 * Scans directories for .slcp and .slcw files, turns each into an example result, groups the
 * results by package and quality, and builds template descriptors for single examples. load walks
 * the given directories, or the SDK root, with the inner visitor, which collects matching paths
 * and I/O failures. Each path then goes in parallel through create, and the results land in
 * exampleMap keyed by their path. Workspace results look up their member projects in exampleMap
 * through this parent, so that lookup only succeeds once load has filled the map. The first load
 * outcome is cached and returned by every later call.
 */
package com.pelnelio.uc.cli.internal.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcProjectFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.exception.MultiExceptionContainer;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.model.StudioModelFactory;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Manages all projects and workspaces beneath a given root
 * 
 */
public final class UcExampleResults {
	/** Package id mapping to slt id */
	private static final Map<String, String> PACKAGE_VERSION_MAPPING = Map.of(//
			"simplicity_sdk", "simplicity-sdk", //
			"wiseconnect3_sdk", "wiseconnect"//
	);

	/**
	 * Thread-safe map handed out by pkgBoardComps(); this class never fills or reads it itself.
	 */
	private final Map<String, Set<IUcComponent>> pkgBoardComps = new ConcurrentHashMap<>();
	private final UcExampleDefinition exampleDef;
	private final boolean calcCompat;
	private final IUcSdkContent sdk;
	private final IUcFramework framework;
	private final Path sdkRoot;
	private final ICliOutput feedback;
	private final ExecutorService threadPool;
	/**
	 * Starts as an empty immutable map and is replaced once a directory walk completes without an
	 * IOException.
	 */
	private ImmutableMap<Path, IUcExampleResult> exampleMap;
	/**
	 * Null until the first load; afterwards holds that call's outcome, including the empty map
	 * stored after an IOException.
	 */
	private Map<String, Multimap<ComponentQuality, IUcExampleResult>> exampleMapping;

	public UcExampleResults(IUcSdkContent sdk, IUcFramework framework, UcExampleDefinition exampleDef, boolean calcCompat,
			ICliOutput feedback, ExecutorService threadPool) {
		this.calcCompat = calcCompat;
		this.exampleDef = exampleDef;
		this.sdk = sdk;
		this.framework = framework;
		this.sdkRoot = sdk.framework().directory().toPath();
		this.feedback = feedback;
		this.exampleMap = ImmutableMap.of();
		this.threadPool = threadPool;
	}

	public UcExampleDefinition exampleDefinition() {
		return exampleDef;
	}

	public boolean calculateCompatibility() {
		return calcCompat;
	}

	public IUcSdkContent sdk() {
		return sdk;
	}

	public IUcFramework framework() {
		return framework;
	}

	public Map<String, Set<IUcComponent>> pkgBoardComps() {
		return pkgBoardComps;
	}

	public ImmutableMap<Path, IUcExampleResult> exampleMap() {
		return exampleMap;
	}

	/**
	 * Loads the example projects and workspaces found beneath the given directories
	 * 
	 * @param dirs        the specific directories to load, or use the sdk root if empty
	 * @param filterPkgs  optional packaged filter to filter includes
	 * @param filterQuals optional quality filter to filter includes
	 * @return filtered results mapped by package and quality
	 */
	public Map<String, Multimap<ComponentQuality, IUcExampleResult>> load(Set<Path> dirs, Set<String> filterPkgs, Set<String> filterQuals) {
		// Later calls return the cached grouping, so their directories and filters are ignored.
		if (exampleMapping != null) {
			return exampleMapping;
		}
		try {
			ExamplesFileVisitor visitor = new ExamplesFileVisitor();
			// An empty set means the whole SDK root is scanned.
			Collection<Path> scanDirs = dirs.isEmpty() ? Collections.singleton(sdkRoot) : dirs;
			for (Path scanDir : scanDirs) {
				// Missing directories are skipped silently rather than reported.
				if (!Files.exists(scanDir)) {
					continue;
				}
				// No FileVisitOption is passed, so symbolic links to directories are not followed;
				// the depth is unbounded.
				Files.walkFileTree(scanDir, Set.of(), Integer.MAX_VALUE, visitor);
			}
			// Guava's toImmutableMap rejects duplicate keys, so two results reporting the same
			// path would make this throw instead of keeping one of them.
			this.exampleMap = visitor.fileStream()
					.parallel()
					.map(p -> create(p.toFile(), threadPool))
					.collect(ImmutableMap.toImmutableMap(IUcExampleResult::path, p -> p));
			// Walk failures recorded by the visitor are logged but do not stop the load; the
			// results already created are kept.
			visitor.exceptions.ifExcept(e -> feedback.unifiedLogger().userError("Errors searching sdk directory: " + sdkRoot, e));
		} catch (IOException e) {
			// A walk that throws leaves exampleMap unchanged and caches an empty grouping.
			feedback.unifiedLogger().userError("Errors searching sdk directory: " + e.getMessage(), e);
			exampleMapping = new HashMap<>();
			return exampleMapping;
		}
		// Filters are compared with lowercased package and quality strings, so the filter sets
		// must hold lowercase values; a quality whose toString is "PRODUCTION" matches only
		// "production".
		exampleMapping = this.exampleMap.values()
				.stream()
				.filter(p -> filterPkgs.isEmpty() || filterPkgs.contains(p.packaged().toLowerCase(Locale.ROOT)))
				.filter(p -> filterQuals.isEmpty() || filterQuals.contains(p.quality().toString().toLowerCase(Locale.ROOT)))
				.collect(Collectors.toMap(IUcExampleResult::packaged,
						r -> {
							// Each package gets a multimap whose keys sort by compareQuality and
							// whose values sort by compareExampleResult; the merge step joins the
							// maps of results sharing a package, and TreeMap keeps packages in
							// name order.
							var map = TreeMultimap.create(this::compareQuality,
									this::compareExampleResult);
							map.put(r.quality(), r);
							return map;
						},
						(a, b) -> {
							a.putAll(b);
							return a;
						},
						TreeMap::new));
		return exampleMapping;
	}

	/**
	 * A null quality sorts before any quality; otherwise qualities follow enum declaration order.
	 */
	private int compareQuality(ComponentQuality q1, ComponentQuality q2) {
		if (q1 == null) {
			return -1;
		}
		if (q2 == null) {
			return 1;
		}
		return Integer.compare(q1.ordinal(), q2.ordinal());
	}

	/**
	 * Results of one class sort by file; across classes, workspaces come before projects. A zero
	 * result counts as a duplicate in TreeMultimap, so two results of one class with the same file
	 * keep only one entry.
	 */
	private int compareExampleResult(IUcExampleResult r1, IUcExampleResult r2) {
		if (Objects.equals(r1.getClass(), r2.getClass())) {
			return r1.file().compareTo(r2.file());
		}
		return r1 instanceof UcExampleWorkspaceResult ? -1 : 1;
	}

	/**
	 * Builds a descriptor holding the example's metadata. File paths are made relative to the
	 * template file's directory, and sltPackagePath is made relative to the directory of the
	 * package that owns the template. Every separator becomes a forward slash.
	 */
	public MDescriptor createTemplate(Path templFile, IUcExampleResult example) {
		MDescriptor mdesc = StudioModelFactory.eINSTANCE.createMDescriptor();
		mdesc.getProperties().put("namespace", "template.uc");
		mdesc.getProperties()
				.put("keywords", CoreTypes.STRING_LIST.stringize(Arrays.asList("universal configurator")));
		mdesc.setDescription(example.description());
		String projectId = calculateProjectId(example.path());
		String projFilePath = formatPath(templFile.getParent(), example.path());
		IUcFramework pkgFwk = calculateSltPackage(templFile);
		String projPkgFilePath = formatPath(pkgFwk.directory().toPath(), example.path());
		String sltPkgIds = calculatePackageId(pkgFwk);
		List<String> readmeFiles = example.readmeFiles()
				.stream()
				.map(SourceFile::physicalFile)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.map(p -> formatPath(templFile.getParent(), p))
				.collect(Collectors.toList());

		mdesc.getProperties().put("solutionReferenceId", projectId);
		mdesc.getProperties().put("projectFilePaths", projFilePath);
		mdesc.getProperties().put("readmeFiles", CoreTypes.STRING_LIST.stringize(readmeFiles));
		mdesc.getProperties().put("boardCompatibility", example.boardCompat());
		mdesc.getProperties().put("partCompatibility", example.partCompat());
		mdesc.getProperties().put("ideCompatibility", example.ideCompatibility());
		mdesc.getProperties().put("toolchainCompatibility", example.toolchainCompat());
		mdesc.getProperties().put("category", example.category());
		mdesc.getProperties().put("quality", example.quality().name());
		mdesc.getProperties().put("stockConfigCompatibility", "com.pelnelio.ss.framework.project.toolchain.core.default");
		mdesc.getProperties().put("sltPackageIds", sltPkgIds);
		mdesc.getProperties().put("sltPackagePath", projPkgFilePath);
		mdesc.getProperties().put("filters", example.projectFilters());
		return mdesc;
	}

	/**
	 * For frameworkId "simplicity_sdk" and version v, this stringizes the one-entry map
	 * {"simplicity-sdk": "~v"}; ids not in the mapping are used as they are.
	 */
	private static String calculatePackageId(IUcFramework framework) {
		String pkgId = framework.frameworkId().toString();
		// some ids have to be mapped properly
		pkgId = PACKAGE_VERSION_MAPPING.getOrDefault(pkgId, pkgId).trim();
		return CoreTypes.STRING_TO_STRING_MAP.stringize(Map.of(pkgId, "~" + framework.version().trim()));
	}

	/**
	 * The first SDK extension whose directory contains the template file wins. Otherwise a project
	 * framework yields its parent framework, and any other framework is used itself.
	 */
	private IUcFramework calculateSltPackage(Path templFile) {
		// Sub sdk extension if they live in the extension directory
		for (IUcAdditionalFramework extension : framework.sdkExtensions().values()) {
			if (templFile.startsWith(extension.directory().toPath())) {
				return extension;
			}
		}
		if (framework instanceof IUcProjectFramework pfwk) {
			return pfwk.parentFramework();
		}
		return framework;
	}

	private static String formatPath(Path baseDir, Path filePath) {
		// Path.relativize throws if one path is absolute and the other relative; backslashes are
		// turned into forward slashes so output is the same on every OS.
		return baseDir.relativize(filePath).toString().replace("\\", "/");
	}

	/*
	 * Calculate the project ID of an example: its path relative to the SDK root, with path
	 * separators replaced by dots.
	 */
	public String calculateProjectId(Path examplePath) {
		// For sdkRoot/app/demo/demo.slcp this yields "app.demo.demo.slcp"; the file extension's
		// dot is kept as is.
		return sdkRoot.relativize(examplePath).toString().replace("/", ".").replace("\\", ".");
	}

	/**
	 * Chooses the result type by file-name suffix; only project creation receives the thread pool.
	 */
	public IUcExampleResult create(File slcFile, ExecutorService threadPool) {
		if (slcFile.getName().endsWith("slcp")) {
			return UcExampleProjectResult.create(this, slcFile, threadPool);
		} else if (slcFile.getName().endsWith("slcw")) {
			return UcExampleWorkspaceResult.create(this, slcFile);
		} else {
			throw new IllegalArgumentException("Unknown file type: " + slcFile.getAbsolutePath());
		}
	}

	/**
	 * Collects example files in visit order without duplicates and gathers every I/O failure, so
	 * one bad directory does not end the walk.
	 */
	private class ExamplesFileVisitor implements FileVisitor<Path> {
		private final Set<Path> paths = new LinkedHashSet<>();
		private final MultiExceptionContainer.Builder exceptions = MultiExceptionContainer.builder();

		public Stream<Path> fileStream() {
			return paths.stream();
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			// skip git
			if (dir.getFileName().toString().equals(".git")) {
				return FileVisitResult.SKIP_SUBTREE;
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// Unlike create, this match includes the dot, so a file named just "xslcp" is not
			// collected.
			if (file.toString().endsWith(".slcp") || file.toString().endsWith(".slcw")) {
				paths.add(file);
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			// A file that cannot be read is recorded through the same path as a failed directory,
			// and the walk goes on.
			return postVisitDirectory(file, exc);
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			if (exc != null) {
				exceptions.add(exc);
			}
			return FileVisitResult.CONTINUE;
		}
	}
}
