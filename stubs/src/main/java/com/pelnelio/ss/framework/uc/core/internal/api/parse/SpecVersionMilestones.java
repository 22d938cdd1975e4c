// Stand-in for the host platform: the SDK spec versions (.slcs) from which stricter rules apply.
package com.pelnelio.ss.framework.uc.core.internal.api.parse;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

public final class SpecVersionMilestones {
    /** From this spec version on, a project with parse issues is not generated. */
    private static final Range<Integer> REQUIRE_CLEAN_PROJECT = Range.atLeast(12);

    private SpecVersionMilestones() {
    }

    public static Range<Integer> requireCleanProjectBoundary() {
        return REQUIRE_CLEAN_PROJECT;
    }

    public static boolean requireCleanProject(int specVersion) {
        return REQUIRE_CLEAN_PROJECT.contains(specVersion);
    }

    /** E.g. "12 and later", "up to 11", "10 to 11". */
    public static String rangeToString(Range<Integer> range) {
        if (range.hasLowerBound() && range.hasUpperBound()) {
            return lower(range) + " to " + upper(range);
        }
        if (range.hasLowerBound()) {
            return lower(range) + " and later";
        }
        if (range.hasUpperBound()) {
            return "up to " + upper(range);
        }
        return "any";
    }

    private static int lower(Range<Integer> range) {
        return range.lowerBoundType() == BoundType.CLOSED ? range.lowerEndpoint() : range.lowerEndpoint() + 1;
    }

    private static int upper(Range<Integer> range) {
        return range.upperBoundType() == BoundType.CLOSED ? range.upperEndpoint() : range.upperEndpoint() - 1;
    }
}
