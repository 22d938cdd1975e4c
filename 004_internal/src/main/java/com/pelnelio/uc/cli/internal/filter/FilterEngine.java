package com.pelnelio.uc.cli.internal.filter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ConfigFile;
import com.pelnelio.ss.framework.uc.core.api.comp.Overrider;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaBoard;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaDevice;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaKit;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaPintool;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaToolchain;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetadata;
import com.pelnelio.ss.framework.uc.core.internal.api.parse.SlccKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * The core engine that knows how to construct filters. Heavily dependent on ANTLR definitions built for it. 
 */
public class FilterEngine
{
    /**
     * The string for equals comparison, which should be consistent with the ANTLR grammar.
     */
    public static final String GRAMMER_EQUALS = "=";

    /**
     * The string for contains comparison, which should be consistent with the ANTLR grammar
     */
    public static final String GRAMMER_CONTAINS = "~";

    /**
     * The string for negation, which should be consistent with the ANTLR grammar.
     */
    public static final String GRAMMER_NOT = "!";

    /**
     * Simple true object that will always evaluate to true.
     */
    private static final CompatibleTrue TRUE_NO_META = new CompatibleTrue(Collections.emptyList());
    
    /**
     * Simple false object that will always evaluate to false.
     */
    private static final CompatibleFalse FALSE_NO_META = new CompatibleFalse(Collections.emptyList());
    
    /**
     * Checks if the string representation is a logical and token
     * @param op
     * @return
     */
    public static boolean isAnd(String op) {
        // Case-insensitive, so "AND" and "And" are accepted too.
        return op.equalsIgnoreCase("and");
    }
    
    /**
     * Checks if the string representation is a logical or token
     * @param op
     * @return
     */
    public static boolean isOr(String op) {
        return op.equalsIgnoreCase("or");
    }
    
    /**
     * Handles conditions that are logical
     * @param component the component in question
     * @param op the comparison token
     * @param left the left hand side of comparison
     * @param right the right hand side of comparison
     * @param logger the logger for receiving information
     * @return
     */
    public static Object handleLogical(SearchableComponent component, String op, Object left, Object right, IUnifiedLogger logger) {
        // Logical nodes go through the same dispatch as comparisons; compare routes and/or by the
        // operator.
        return compare(component, op, left, right, logger);
    }

    /**
     * Returns if the operator amounts to a comparison of some sort.
     * @param op The operator to check
     * @return if the operator is an equals or contains comparison
     */
    private static boolean equalsOrContains(String op) {
        if (GRAMMER_EQUALS.equals(op)
                || GRAMMER_CONTAINS.equals(op)) {
            return true;
        }
        return false;
    }

    /**
     * Compares two values based on the operator
     * @param component the component in question
     * @param op the comparison token
     * @param left the left hand side of comparison
     * @param right the right hand side of comparison
     * @param logger the logger for receiving information
     * @return
     */
    public static Compatible compare(SearchableComponent component, String op, Object left, Object right, IUnifiedLogger logger) {
        // Checked up front because isAnd would otherwise fail on a null operator with a
        // NullPointerException.
        if (op == null) {
            throw new IllegalArgumentException("Input operation was null!");
        }
        // Default result for anything not handled below.
        Compatible result = FALSE_NO_META;

        if (equalsOrContains(op)) {
            String key = left.toString();
            // Quoted values arrive with their quotes, so 'BRD4164A' becomes BRD4164A; every single
            // quote in the value is removed, not just the outer pair.
            String value = right.toString()
                    .replace("'", "")
                    .replace("'", ""); //strip out any single quotes

            SlccKey searchThis = SlccKey.find(key);
            if (searchThis.isSearchable()) {
                //meta is searchable, do the work
                if (value.equals("*")) {
                    //wildcard/match all value, avoid running N searches
                    List<String> searchList = searchThis.searchable(component.component()).collect(Collectors.toList());
                    // True when the key yields at least one searchable string for this component;
                    // every such string becomes metadata.
                    result = Compatible.of(!searchList.isEmpty(), searchList);
                }
                else {
                    boolean contains = GRAMMER_CONTAINS.equals(op);
                    Stream<String> searchParts = searchThis.searchable(component.component());
                    boolean caseSensitive = searchThis.isCaseSensitive();
                    // Both sides are lowercased with Locale.ROOT, so the result does not depend on
                    // the default locale. The metadata then holds the lowercased strings, not the
                    // originals.
                    if (!caseSensitive) {
                        //if this is insensitive, lowercase it all :)
                        searchParts = searchParts.map(s -> s.toLowerCase(Locale.ROOT));
                    }

                    List<String> answerMeta = (contains ?
                        searchParts.filter(k -> k.contains(caseSensitive ? value : value.toLowerCase(Locale.ROOT)))
                        : searchParts.filter(k -> k.equals(caseSensitive ? value : value.toLowerCase(Locale.ROOT)))
                    ).collect(Collectors.toList());
                    // True only when at least one part matched; the matched parts become the
                    // metadata shown for this component.
                    result = Compatible.of(!answerMeta.isEmpty(), answerMeta);
                }
            }
            else if (searchThis == SlccKey.UNKNOWN) {
                //might be special key
                result = checkExtraKeys(component, GRAMMER_CONTAINS.equals(op), key, value, logger);
                if (result == null) {
                    cancelParse("Not a valid meta nor supplemental key: " + key, logger);
                }
            }
            else if ("metadata".equals(key)) {
                cancelParse("metadata, on its own, is not a searchable key. You must use specific variants, "
                        + "such as metadata:device, metadata:board, metadata:toolchain, metadata:kit, metadata:pin_tool. "
                        + "Refer to documentation for more information.", logger);
            }
            else {
                cancelParse("Meta key '" + key + "' is valid, but not searchable", logger);
            }

        }
        else if (isAnd(op)) {
            result = doLogicOrAnd(true, left, right, logger);
        }
        else if (isOr(op)) {
            result = doLogicOrAnd(false, left, right, logger);
        }
        else {
            // The assert only fires with -ea; without it an unknown operator returns the default
            // false with no metadata.
            assert false : "Operation " + op + " should not be handled by this part of the engine!";
        }
        return result;
    }

    /**
     * Checks for extra keys that haven't already been matched, usually just
     * if it is part of additional data like metadata specifiers or supplemental
     * objects that still hang off of the model.
     * @param c the component in question
     * @param contains If the comparison is strict equals or if there may be other data
     * @param key the key that wishes to be compared
     * @param value the value that will be used to make the comparison
     * @param logger the logger facility
     * @return compatibility levels for supplemental data, or null if it wasn't an extra comparison
     */
    private static Compatible checkExtraKeys(SearchableComponent c, boolean contains, String key, String value, IUnifiedLogger logger) {
        // With "*", matches() returns true before looking at the data, so every field of every
        // entry counts as a match.
        boolean matchAll = "*".equals(value);
        // Keys are matched case-insensitively; the value keeps its case.
        String lowerKey = key.toLowerCase(Locale.ROOT);
        switch (lowerKey) {
            case "overrider": {
                List<String> metaSearch = new ArrayList<>();
                // Each conditional overrider is unwrapped to its data, and each matching field
                // adds a readable entry that names the source component.
                for (Overrider<ConfigFile> over : StreamUtils.iterableOf(c.component().overriderConfigFiles()
                                .stream()
                                .map(IConditional::data)
                )) {
                    // The three fields are tested independently, so one overrider can add up to
                    // three entries.
                    if (matches(over.componentId(), value, matchAll, contains)) {
                        metaSearch.add("for component " + over.componentId() + " from " + c.id());
                    }
                    // An absent instance becomes null, which matches() treats as empty, so it only
                    // matches with "*".
                    if (matches(over.instance().orElse(null), value, matchAll, contains)) {
                        metaSearch.add("for instance name " + over.instance().orElse(null) + " from " + c.id());
                    }
                    if (matches(over.overrideId(), value, matchAll, contains)) {
                        metaSearch.add("for override id " + over.overrideId() + " from " + c.id());
                    }
                }
                // No overriders, or no matching field, gives false with empty metadata.
                return Compatible.of(!metaSearch.isEmpty(), metaSearch);
            }
            case "extension_id": {
                if (contains) {
                    // cancelParse always throws, so the code below runs only for "=".
                    cancelParse("contains not supported for extension_id key.", logger);
                }
                // "_" selects components with a blank extension id, which is how the main
                // framework is keyed.
                if ("_".equals(value)) {
                    return Compatible.of(c.extId().isBlank(), ImmutableList.of());
                }
                return Compatible.of(c.extId().equals(value), ImmutableList.of());
            }
        }
        // Tested after the switch, so overrider and extension_id never reach the metadata
        // specifiers.
        if (lowerKey.startsWith("metadata:")) {
            // A component without metadata is a plain false, not an error, so a filter over mixed
            // components still completes.
            if (c.component().metadata().isEmpty()) {
                //no meta, so this is automatically false
                return Compatible.of(false); //not an error, but just a false comparison
            }
            IUcMetadata genericMetadata = c.component().metadata().get();
            String searchableString = "";
            switch (lowerKey) {
                case "metadata:device":
                {
                    // <device opn="EFR32MG21AXXXF1024" defines="EFR32MG21A010F1024IM48=1"/>
                    if (genericMetadata.device().isEmpty()) {
                        return Compatible.of(false);
                    }
                    IUcMetaDevice device = genericMetadata.device().get();
                    searchableString = createSearchableString("opn", device.opn());
                    // The value is compared with the whole "label:value" string. "=" needs e.g.
                    // "opn:EFR32MG21AXXXF1024" exactly, while "~EFR32MG21" matches by substring.
                    // Matching is case-sensitive.
                    return Compatible.of(matches(searchableString, value, matchAll, contains));
                }
                case "metadata:board": {
                    //<board pn="BRD4164A" defines="BRD4164A=1"/>
                    if (genericMetadata.board().isEmpty()) {
                        return Compatible.of(false);
                    }
                    IUcMetaBoard board = genericMetadata.board().get();
                    // E.g. pn BRD4164A, variant A, revision 01 gives "pn:BRD4164A variant:A
                    // revision:01".
                    searchableString = createSearchableString("pn", board.pn(), "variant", board.variant(), "revision", board.revision());
                    return Compatible.of(matches(searchableString, value, matchAll, contains));
                }
                case "metadata:toolchain": {
                    //<toolchain id="gcc"/>
                    if (genericMetadata.toolchain().isEmpty()) {
                        return Compatible.of(false);
                    }
                    IUcMetaToolchain toolchain = genericMetadata.toolchain().get();
                    // An absent id or variant is written as "none", so "~variant:none" finds
                    // toolchains without a variant.
                    searchableString = createSearchableString("id", toolchain.id().orElse("none"),
                            "variant", toolchain.variant().orElse("none"));
                    return Compatible.of(matches(searchableString, value, matchAll, contains));
                }
                case "metadata:kit": {
                    //<kit opn="xyz" pn="1234" variant="rev1" revision="1"/>
                    if (genericMetadata.kit().isEmpty()) {
                        return Compatible.of(false);
                    }
                    IUcMetaKit kit = genericMetadata.kit().get();
                    searchableString = createSearchableString("opn", kit.opn(), "pn", kit.pn(), "variant", kit.variant(), "revision", kit.revision());
                    return Compatible.of(matches(searchableString, value, matchAll, contains));
                }
                case "metadata:pin_tool": {
                    //<pin_tool><peripheral>USART0</peripheral><peripheral>USART1</peripheral></pin_tool>
                    if (genericMetadata.pintool().isEmpty()) {
                        return Compatible.of(false);
                    }
                    IUcMetaPintool pintool = genericMetadata.pintool().get();
                    // A single prefix precedes all peripherals, e.g. USART0 and USART1 give
                    // "peripheral:USART0 USART1". No peripherals gives "peripheral:", which is not
                    // empty.
                    searchableString = "peripheral:" + pintool.peripheral().stream().collect(Collectors.joining(" "));
                    return Compatible.of(matches(searchableString, value, matchAll, contains));
                }
            }
            // Any other metadata: suffix cancels the parse instead of returning null.
            cancelParse("The metadata specifier " + lowerKey + " is not valid.", logger);
        }
        // Null tells compare the key is neither a metadata specifier nor a supplemental key.
        return null;
    }

    /**
     * Creates a search string that we can simply perform a search on.
     * @param pieces the pieces to join together
     * @return joined pieces into a search string
     */
    private static String createSearchableString(String... pieces) {
        // Pieces are label/value pairs. The assert only runs with -ea; with an odd count, pieces[i
        // + 1] throws ArrayIndexOutOfBoundsException.
        assert pieces.length % 2 == 0;
        StringBuilder builder = new StringBuilder();
        // Start index of the last pair, so no trailing space is written. E.g.
        // ("id","gcc","variant","none") gives "id:gcc variant:none". No pieces gives "".
        int separatorCutoff = pieces.length - 2;
        for (int i = 0; i < pieces.length; i+=2) {
            builder.append(pieces[i] + ":" + pieces[i + 1]);
            if (separatorCutoff != i) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Just cancel the parsing, since it wont end well
     * @param msg the message to use
     * @param logger the logger to print the message out to
     */
    private static void cancelParse(String msg, IUnifiedLogger logger) throws ParseCancellationException {
        // The user is warned first, then the exception aborts the ANTLR parse; this method never
        // returns normally.
        logger.userWarning(msg, null);
        throw new ParseCancellationException(msg);
    }

    /**
     * Checks if the data entry matches the value and comparison mode.
     * @param data the data from the component
     * @param value the value to compare against
     * @param matchAll if this is a ubiquitous match
     * @param contains if exact equality or contains
     * @return if the component should be part of the answer set
     */
    private static boolean matches(String data, String value, boolean matchAll, boolean contains) {
        // Checked before the empty test, so "*" also matches null or empty data.
        if (matchAll) {
            //all matches because of value
            return true;
        }
        // Data that TextUtils.isEmpty reports as empty never matches a concrete value.
        if (TextUtils.isEmpty(data)) {
            //nothing to match on
            return false;
        }
        // Both modes are case-sensitive.
        return contains ?
            data.contains(value)
            : data.equals(value);
    }

    /**
     * Handles a neutral expression when graph traversal hits some component
     * 
     * @param component The current component
     * @param op The logical or operation, if any
     * @param left The left hand side result
     * @param right The right hand side result
     * @param logger The logger facility
     * @return The compatible data
     */
    public static Compatible handleExpression(SearchableComponent component, String op, Object left, Object right, IUnifiedLogger logger) {
        return compare(component, op, left, right, logger);
    }

    /**
     * Used to negate the state of some component if needed
     * @param component the component that was wrapped
     * @param primaryValue the result of evaluting the wrapped component
     * @param logger facility for logging information
     * @return
     */
    public static Compatible handleNot(SearchableComponent component, Object primaryValue, IUnifiedLogger logger) {
        // Negation keeps the metadata, so a negated result still reports what matched.
        if (primaryValue instanceof Compatible) {
            //plugin extensions return this and do the negation for the whole group while doing their stuff
            //somewhat lost in translation in formatting output
            return ((Compatible) primaryValue).not();
        }
        if (primaryValue instanceof Boolean) {
            //else, it's probably a boolean that can be negated easily
            return Compatible.of(!((Boolean) primaryValue).booleanValue());
        }
        //else, it's probably a string
        return Compatible.of(!Boolean.valueOf(primaryValue.toString()));
    }

    /**
     * Performs logic for an or/and accounting for null values
     * @param doAnd if statement is an and or an or
     * @param left the left hand object
     * @param right the right hand object
     * @param logger facility for receiving logs
     * @return
     */
    public static Compatible doLogicOrAnd(boolean doAnd, Object left, Object right, IUnifiedLogger logger) {
        // shouldOr is the inverse of doAnd; metadata from both sides is combined by the operands'
        // own rules.
        if (left instanceof Compatible && right instanceof Compatible) {
            return ((Compatible) left).applyLogicalOp(((Compatible) right), !doAnd);
        }
        // Otherwise the result is true only when both operands are Boolean.TRUE, and no metadata
        // is carried.
        return Compatible.of(Boolean.TRUE.equals(left)
                && Boolean.TRUE.equals(right));
    }

    /**
     * An interface showing that the implementing class wishes to show diffs between meta arrays.
     * This is to support things like metadata, slcc, examples, and resources.
     */
    public interface Compatible {
        /**
         * Does the logical operation between two objects of this type (regardless of true/false)
         * @param compare The other object to compare against
         * @param shouldOr If this should be a logical or <b>TRUE</b> or logical and <b>FALSE</b>
         * @return If the data is a logical and or logical or. 
         * - If a logical or, then the resultant must be the sum of both values.
         * - If a logical and, then the resultant must be the common denominator between both objects.
         * - False and true always result in false. 
         */
        Compatible applyLogicalOp(Compatible compare, boolean shouldOr);

        /**
         * Negates this object, keeping its metadata
         * @return
         */
        Compatible not();

        /**
         * Checks if this should represent a matching component to an input.
         * @return If the component should have matched the input
         */
        boolean isTrue();

        /**
         * Gets the underlying metadata.
         * @return Gets the resources as a list of strings (so it can be serialized)
         */
        List<String> metadata();

        /**
         * Gets the metadata where is has been converted to a string
         * @return
         */
        default String metadataAsString() {
            // Entries are joined by single spaces; empty metadata gives "".
            return metadata().stream().collect(Collectors.joining(" "));
        }

        /**
         * Applies the metadata to a compatible.
         * @param meta The meta to apply
         * @return A new compatible of the same kind as the one from which it was called, but with the new metadata.
         */
        Compatible applyMetadata(List<String> meta);

        /**
         * Creates a compatible from a simple true or false
         * @param bool The value to encode
         * @return
         */
        public static Compatible of(boolean bool) {
            // Shared instances with empty metadata, so no allocation.
            return bool ? TRUE_NO_META  : FALSE_NO_META ;
        }

        /**
         * Creates a compatible from both a true or false and a metadata set.
         * @param bool The value to encode
         * @param meta The meta to use
         * @return
         */
        public static Compatible of(boolean bool, List<String> meta) {
            // A new instance each time, holding the given list.
            return bool ? new CompatibleTrue(meta) : new CompatibleFalse(meta);
        }
    }

    /**
     * Holds the metadata list; truth is fixed by the concrete subclass.
     */
    public static abstract class CompatibleSkeleton implements Compatible {
        private final List<String> metadata;

        public CompatibleSkeleton(List<String> meta) {
            // The list is stored as given, not copied.
            this.metadata = meta;
        }

        @Override
        public List<String> metadata() {
            return this.metadata;
        }
    }

    public static class CompatibleFalse extends CompatibleSkeleton {
        public CompatibleFalse(List<String> metadata) {
            super(metadata);
        }

        @Override
        public Compatible applyLogicalOp(Compatible compare, boolean shouldOr) {
            // For or, the other side decides the truth and its metadata comes first: false[a] or
            // true[b] gives true[b, a]. For and, the result stays false with own metadata first:
            // false[a] and true[b] gives false[a, b].
            return shouldOr ?
                compare.applyMetadata(ImmutableList.copyOf(Iterables.concat(compare.metadata(), metadata())))
                : applyMetadata(ImmutableList.copyOf(Iterables.concat(metadata(), compare.metadata())));
        }

        @Override
        public Compatible not() {
            List<String> meta = metadata();
            // Empty metadata maps to the shared constant instead of a new object.
            if (meta.isEmpty()) {
                return TRUE_NO_META;
            }
            return new CompatibleTrue(metadata());
        }

        @Override
        public boolean isTrue() {
            return false;
        }

        @Override
        public CompatibleFalse applyMetadata(List<String> meta) {
            return new CompatibleFalse(meta);
        }
    
    }

    public static class CompatibleTrue extends CompatibleSkeleton {
        public CompatibleTrue(List<String> metadata) {
            super(metadata);
        }

        @Override
        public Compatible applyLogicalOp(Compatible compare, boolean shouldOr) {
            // For or, the result stays true with own metadata first: true[a] or false[b] gives
            // true[a, b]. For and, the other side decides: true[a] and false[b] gives false[b, a].
            return shouldOr ?
                applyMetadata(ImmutableList.copyOf(Iterables.concat(metadata(), compare.metadata())))
                : compare.applyMetadata(ImmutableList.copyOf(Iterables.concat(compare.metadata(), metadata())));
        }

        @Override
        public Compatible not() {
            List<String> meta = metadata();
            // Empty metadata maps to the shared constant instead of a new object.
            if (meta.isEmpty()) {
                return FALSE_NO_META;
            }
            return new CompatibleFalse(metadata());
        }

        @Override
        public boolean isTrue() {
            return true;
        }

        @Override
        public CompatibleTrue applyMetadata(List<String> meta) {
            return new CompatibleTrue(meta);
        }
    }

}
