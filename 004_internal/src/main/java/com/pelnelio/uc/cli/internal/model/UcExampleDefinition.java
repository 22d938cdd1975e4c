/*
 * Reads a YAML generator definition and keeps, for each package name in lower case, a props file
 * location, board and part compatibility patterns, required and restricted provides sets and a
 * flag for ignoring revisions, plus a set of synthetic virtual board components. All parsing
 * happens once, when load or loadDefault builds the object: loadGenDef first walks the
 * packagePathMapping entries and then the virtualBoardComponents entries, filling the maps and
 * collecting non-fatal problems as warning strings. The public accessors lower-case the queried
 * name through getPkgValue and return fixed defaults for packages that have no entry.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcSdkContent;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 
 * Defines the packages mapping to a props file as well as board/part compatibility
 * 
 *
 */
public final class UcExampleDefinition {
    /**
     * YAML keys read by loadGenDef, both at the top level and inside each packagePathMapping
     * entry.
     */
    private static final String PACKAGE_PATH_MAPPING = "packagePathMapping";
    private static final String PACKAGE_PATH = "path";
    private static final String PACKAGE_PACKAGE = "package";
    private static final String BOARD_COMPAT = "boardCompat";
    private static final String PART_COMPAT = "partCompat";
    private static final String REQUIRED_PROVIDES = "requiredProvides";
    private static final String RESTRICT_PROVIDES = "restrictProvides";
    private static final String IGNORE_REVISIONS = "ignoreRevisions";
    private static final String VIRTUAL_BOARD_COMPS = "virtualBoardComponents";
    private static final String WRAPPED_COMPONENT = "component";
    
    public static final String VIRTUAL_BOARDS_EXTENSION = "virtual_boards";
    
    /**
     * File name resolved against the SDK framework directory by loadDefault.
     */
    private static final String DEFAULT_PKG_MAPPING = "examples_gendef.yml";
    
    /**
     * Loads the default mapping file from the SDK framework directory.
     * 
     * @param sdk
     * @return the loaded definition.
     * @throws IOException 
     */
    public static UcExampleDefinition loadDefault(IUcSdkContent sdk) throws IOException {
        return load(sdk, sdk.framework().directory().toPath().resolve(DEFAULT_PKG_MAPPING));
    }
    
    /**
     * @param pkgFile
     * @return the loaded definition.
     * @throws IOException 
     */
    public static UcExampleDefinition load(IUcSdkContent sdk, Path pkgFile) throws IOException {
        // A missing or unreadable file raises IllegalArgumentException instead of IOException. The
        // message points the user at the 'pkgmap' argument.
        if (Files.isReadable(pkgFile)) {
            return new UcExampleDefinition(sdk, pkgFile);
        } else {
            throw new IllegalArgumentException("No package mapping file found or does not exist at "
                + pkgFile.toString() + " Please define a path to the file using the 'pkgmap' argument.");
        }
    }
    
//PRIVATE FIELDS & METHODS
    private final Path pkgFile;

    /**
     * Holds problems found while loading. Loading goes on past them instead of failing.
     */
    private final List<String> warnings = new ArrayList<>();
    
    /**
     * Every map is keyed by the package name in lower case, which is how getPkgValue can match any
     * casing of a query.
     */
    private Map<String, File> pkgMap = new HashMap<>();
    /**
     * The first value is the board pattern and the second is the part pattern. Either is an empty
     * string when its key is absent, and the accessors replace that with a default.
     */
    private Map<String, Pair<String, String>> compatMap = new HashMap<>();
    /**
     * Gets an entry only when the package's list is non-empty, so a later duplicate with an empty
     * list leaves the earlier set in place.
     */
    private Map<String, Set<String>> requiredProvides = new HashMap<>();
    private Map<String, Set<String>> restrictProvides = new HashMap<>();
    /**
     * Every mapped package gets an entry, taken from its own value or else from the top-level
     * default.
     */
    private Map<String, Boolean> ignoreRevisions = new HashMap<>();
    
    /**
     * Keyed by the generated board id, so two entries that wrap the same component leave only the
     * last one.
     */
    private Map<String, IUcComponent> virtualBoards = new HashMap<>();
    
    private UcExampleDefinition(IUcSdkContent sdk, Path pkgFile) throws IOException {
        this.pkgFile = pkgFile;
        loadGenDef(sdk);
    }
    
    private void loadGenDef(IUcSdkContent sdk) throws IOException {
        try (InputStream is = Files.newInputStream(pkgFile)) {
           
            Map<?,?> data = UcFactory.yamlReader().readMap(is, pkgFile.toString());
           
            // A top-level ignoreRevisions value becomes the default for each package that does not
            // set its own. A non-Boolean value fails with ClassCastException.
            Boolean globalIgnoreRevisions = getIgnoreRevisions(data, Boolean.FALSE);
            //load package path mapping
            var pathMapping = doLoadList(data, PACKAGE_PATH_MAPPING);
                
            for (Object entry : pathMapping) {
                // Each list item must be a YAML map. Anything else throws ClassCastException and
                // aborts the whole load.
                Map<?, ?> pkgPath = (Map<?, ?>) entry;
                        
                String pkg = doLoadString(pkgPath, PACKAGE_PACKAGE, true).toLowerCase(Locale.ROOT);
                        
                String propPathStr = doLoadString(pkgPath, PACKAGE_PATH, true);
                
                //try resolving the path given relative to the generator definition path.
                Path propPath = FileUtils.resolve(pkgFile.getParent(), propPathStr);
                
                // Files.isWritable is also false for a file that does not exist yet. In that case
                // the path is retried relative to the SDK framework directory.
                if (!Files.isWritable(propPath)) {
                    //If not writable, try resolving relative to the SDK framework directory.
                    Path propPkgFile = propPath; //for warning
                    propPath = FileUtils.resolve(sdk.framework().directory().toPath(), propPathStr);
                    
                    // Even when the fallback path is unwritable, it is still stored in pkgMap. The
                    // only trace of the problem is the warning.
                    if (!Files.isWritable(propPath)) {
                        warnings.add("Warning: Cannot write to " + propPkgFile.toString() + " or the fallback location " + propPath.toString()
                            + ". Metadata for " + pkg + " will not be generated.");
                    }
                }
                
                // A repeated package name records the warning. The later entry's values then
                // replace the earlier ones in pkgMap, compatMap and ignoreRevisions.
                if (pkgMap.containsKey(pkg)) {
                    warnings.add("Warning: Duplicate package files for " + pkg
                        + ". No metadata will"
                        + "be generated for these packages.");
                }

                pkgMap.put(pkg, propPath.toFile());
                
                //board & part compat
                String boardCompat = doLoadString(pkgPath, BOARD_COMPAT, false);
                String partCompat = doLoadString(pkgPath, PART_COMPAT, false);
                
                compatMap.put(pkg, new Pair<>(boardCompat, partCompat));
                
                ignoreRevisions.put(pkg, getIgnoreRevisions(pkgPath, globalIgnoreRevisions));
                
                //requiredProvides
                var reqList = doLoadList(pkgPath, REQUIRED_PROVIDES);
                
                if (!reqList.isEmpty()) {
                    // String.valueOf turns non-string YAML items such as numbers into text, and
                    // duplicate items collapse in the set.
                    requiredProvides.put(pkg, reqList.stream()
                        .map(String::valueOf)
                        .collect(Collectors.toSet()));
                }
                
                //restrictProvides
                var restrictList = doLoadList(pkgPath, RESTRICT_PROVIDES);
                
                if (!restrictList.isEmpty()) {
                    restrictProvides.put(pkg, restrictList.stream()
                        .map(String::valueOf)
                        .collect(Collectors.toSet()));
                }
            }
            
            //load virtual boards
            var virtualBoardComps = doLoadList(data, VIRTUAL_BOARD_COMPS);
            
            for (Object entry : virtualBoardComps) {
                Map<?, ?> virtualBoardCompData = (Map<?, ?>) entry;
                String virtualBoardCompId = doLoadString(virtualBoardCompData, WRAPPED_COMPONENT, true)
                    .toLowerCase(Locale.ROOT);
                
                // For example, component "Foo_Bar" becomes "foo_bar" and then the board id
                // "virtual_board_foo_bar", which is also used in the "board:pn:" tag. The board
                // has a single required dependency on the wrapped component's API.
                String boardId = "virtual_board_" + virtualBoardCompId;
                virtualBoards.put(boardId, UcComponent.builder(IMetaSource.NO_SOURCE)
                    .setId(boardId)
                    .setQuality(ComponentQuality.INTERNAL) // See if can make custom quality for fake things.
                    .addDependency(ApiRule.required(IConditional.unconditional(ApiId.make(virtualBoardCompId))))
                    .addTag("hardware:fake_hardware") //TODO How will search pick up compat for this? Tag? property?
                    .addTag("board:pn:" + boardId)
                    .build()
                );
            }
        }
    }
    
    /**
     * An absent key yields an empty immutable list. A present value that is not a Collection
     * throws, so callers can iterate without null checks.
     */
    private Collection<?> doLoadList(Map<?, ?> data, String key) {
        Object dataObj = data.get(key);
        if (dataObj == null)
            return List.of();
        else if (dataObj instanceof Collection)
            return (Collection<?>) dataObj;
        else 
            throw new IllegalArgumentException("Unknown data type for '" + key + "'. This should be a list if present.");
    }
    
    /**
     * A required key that is missing is null, which fails the instanceof check and throws. An
     * optional key that is missing gives "". An optional key that is present with a non-String
     * value still throws.
     */
    private String doLoadString(Map<?, ?> data, String key, boolean required) {
        Object dataObj = data.get(key);
        if (! required && dataObj == null)
            return "";
        else if (dataObj instanceof String)
            return (String) dataObj;
        else 
            throw new IllegalArgumentException("Unknown data type for '" + key
                + "'. "
                + (required ?
                    "This key is required to be present as a String" :
                    "This key must be a String if present"));
    }
    
    private Boolean getIgnoreRevisions(Map<?, ?> data, Boolean defaultVal) {
    	// Only a null or absent value takes the default. Any other non-Boolean value throws
    	// ClassCastException from the cast.
    	return (Boolean) (data.get(IGNORE_REVISIONS) == null ? defaultVal : data.get(IGNORE_REVISIONS));
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> warnings() {
        return warnings;
    }
    
    public File propFile(String pkg) {
        // Returns null both for a null name and for a package with no mapping entry.
        return getPkgValue(pkg, pkgMap).orElse(null);
    }
    
    public String boardCompat(String pkg) {
        // An empty or absent boardCompat falls back to ".*". For example, a package defined
        // without boardCompat stored "", which hasContent rejects, so the result is ".*".
        return getPkgValue(pkg, compatMap).map(Pair::first).filter(TextUtils::hasContent).orElse(".*");
    }
    
    public String partCompat(String pkg) {
        // Same fallback rule as boardCompat, with "mcu.arm.*" as the default part pattern.
        return getPkgValue(pkg, compatMap).map(Pair::second).filter(TextUtils::hasContent).orElse("mcu.arm.*");
    }
    
    public Set<String> requiredProvides(String pkg) {
        // Returns an empty set when the package has no entry or its list was empty.
        return getPkgValue(pkg, requiredProvides).orElse(Collections.emptySet());
    }
    
    public Set<String> restrictProvides(String pkg) {
        return getPkgValue(pkg, restrictProvides).orElse(Collections.emptySet());
    }
    
    public boolean ignoreRevisions(String pkg) {
    	// Unknown packages give false, not the top-level ignoreRevisions default, because that
    	// default is only copied into packages that appear in the mapping.
    	return getPkgValue(pkg, ignoreRevisions).orElse(Boolean.FALSE);
    }
    
    public Collection<IUcComponent> getVirtualBoards() {
        // Returns the map's values view, so it reflects the map rather than a snapshot.
        return virtualBoards.values();
    }
    
    /**
     * A null name gives an empty Optional before any lookup, and a missing key also ends empty,
     * because Optional.map turns the null from map.get into empty.
     */
    private <T> Optional<T> getPkgValue(String pkg, Map<String, T> map) {
        return Optional.ofNullable(pkg)
            .map(s -> s.toLowerCase(Locale.ROOT))
            .map(map::get);
    }
}
