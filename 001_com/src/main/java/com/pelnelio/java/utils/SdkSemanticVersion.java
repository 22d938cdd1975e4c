/*
 * Parses text shaped major.minor.patch, with an optional -pre-release and +build, into a
 * comparable version. Parsing reports bad text through a Result instead of throwing; ordering
 * compares the three numbers, then the pre-release; equality follows that ordering. The build part
 * survives only in the kept text.
 */
package com.pelnelio.java.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A semantic version (major.minor.patch with an optional pre-release and build) of an SDK. */
public final class SdkSemanticVersion implements Comparable<SdkSemanticVersion> {

    /**
     * Groups 1 to 3 hold the numbers, group 4 the pre-release and group 5 the build, which is
     * matched but never stored.
     */
    private static final Pattern SEMVER =
        Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final String preRelease;
    private final String text;

    private SdkSemanticVersion(int major, int minor, int patch, String preRelease, String text) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.text = text;
    }

    /** @return the version, or the reason the text is not a semantic version */
    public static Result<SdkSemanticVersion, String> createIf(String text) {
        // The text is trimmed and must match whole: " 1.2.3-rc.1+b7 " gives 1, 2, 3, pre-release
        // "rc.1" and text "1.2.3-rc.1+b7"; null text gives the error.
        Matcher m = text == null ? null : SEMVER.matcher(text.trim());
        if (m == null || !m.matches()) {
            return Result.err("'" + text + "' is not a semantic version (major.minor.patch)");
        }
        return Result.ok(new SdkSemanticVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
            Integer.parseInt(m.group(3)), m.group(4), text.trim()));
    }

    @Override
    public int compareTo(SdkSemanticVersion o) {
        int c = Integer.compare(major, o.major);
        c = c != 0 ? c : Integer.compare(minor, o.minor);
        c = c != 0 ? c : Integer.compare(patch, o.patch);
        // Equal numbers with the same pre-release, both absent included, compare as 0.
        if (c != 0 || java.util.Objects.equals(preRelease, o.preRelease)) {
            return c;
        }
        // A pre-release is lower than the release itself.
        if (preRelease == null || o.preRelease == null) {
            return preRelease == null ? 1 : -1;
        }
        // Pre-releases compare as plain strings, so "rc.10" sorts before "rc.2".
        return preRelease.compareTo(o.preRelease);
    }

    @Override
    public boolean equals(Object o) {
        // Versions that differ only in their build, such as 1.0.0+a and 1.0.0+b, are equal;
        // hashCode also leaves the build out, so the two stay consistent.
        return o instanceof SdkSemanticVersion v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(major, minor, patch, preRelease);
    }

    @Override
    public String toString() {
        // Returns the trimmed source text, build part included.
        return text;
    }
}
