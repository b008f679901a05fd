/*
 * Parses, orders and prints semantic versions. The text constructor matches the whole string
 * against one regex and splits it into three ints plus optional pre-release and build text.
 * compareTo walks these parts in SemVer order, using compareIdentifier for each dot-separated
 * pre-release field, and toString rebuilds the text. Instances are immutable.
 */
package com.fennerix.updater;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Semantic Versioning 2.0.0 version: MAJOR.MINOR.PATCH[-PRERELEASE][+BUILD]. Ordered by SemVer
 * precedence, where a pre-release sorts before its release and the build part is ignored, while
 * equals and hashCode compare all parts.
 */
public class SemVersion implements Comparable<SemVersion> {
    /**
     * Either "0" or a number that starts with 1-9, so "01.0.0" fails to parse.
     */
    private static final String NUMBER = "(0|[1-9]\\d*)";
    private static final String IDENTIFIERS = "[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*";
    private static final Pattern PATTERN = Pattern.compile(NUMBER + "\\." + NUMBER + "\\." + NUMBER
            + "(?:-(" + IDENTIFIERS + "))?(?:\\+(" + IDENTIFIERS + "))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final String prerelease;
    private final String build;

    /**
     * @throws IllegalArgumentException if the text is not a semantic version.
     */
    public SemVersion(String version) {
        Matcher m = PATTERN.matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a semantic version: " + version);
        }
        // A part too large for an int makes parseInt throw NumberFormatException, which is itself
        // an IllegalArgumentException.
        this.major = Integer.parseInt(m.group(1));
        this.minor = Integer.parseInt(m.group(2));
        this.patch = Integer.parseInt(m.group(3));
        this.prerelease = m.group(4);
        this.build = m.group(5);
    }

    /**
     * @param prerelease null for none
     * @param build      null for none
     */
    public SemVersion(int major, int minor, int patch, String prerelease, String build) {
        // Values are taken as given, without the checks that the text constructor applies.
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.prerelease = prerelease;
        this.build = build;
    }

    public int major() {
        return major;
    }

    /**
     * @return the build part, or null if there is none.
     */
    public String build() {
        return build;
    }

    @Override
    public int compareTo(SemVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        if (c == 0) {
            c = Integer.compare(patch, o.patch);
        }
        if (c != 0) {
            return c;
        }
        // This is reached only when major, minor and patch are equal; 1.0.0-rc.1 against 1.0.0
        // returns -1.
        if (prerelease == null || o.prerelease == null) {
            // A release sorts after any of its pre-releases
            return prerelease == null ? (o.prerelease == null ? 0 : 1) : -1;
        }
        // Fields are compared in pairs up to the shorter list, so 1.0.0-alpha against
        // 1.0.0-alpha.1 ties on "alpha" and the longer list wins.
        String[] ids = prerelease.split("\\.");
        String[] otherIds = o.prerelease.split("\\.");
        for (int i = 0; i < Math.min(ids.length, otherIds.length); i++) {
            c = compareIdentifier(ids[i], otherIds[i]);
            if (c != 0) {
                return c;
            }
        }
        // A larger set of pre-release fields has a higher precedence
        return Integer.compare(ids.length, otherIds.length);
    }

    /**
     * Numeric identifiers compare numerically and sort before alphanumeric ones, which compare as
     * text.
     */
    private static int compareIdentifier(String a, String b) {
        // A field counts as numeric only when all of its characters are digits.
        boolean aNumeric = a.chars().allMatch(Character::isDigit);
        boolean bNumeric = b.chars().allMatch(Character::isDigit);
        if (aNumeric && bNumeric) {
            // Digit strings are compared by length first and then as text, which needs no parsing
            // and cannot overflow. For example, beta.2 sorts before beta.11 because length 1 is
            // less than 2.
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        if (aNumeric || bNumeric) {
            return aNumeric ? -1 : 1;
        }
        // When both fields are alphanumeric, plain case-sensitive String order applies, so "alpha"
        // sorts before "beta".
        return a.compareTo(b);
    }

    @Override
    public int hashCode() {
        // The hash includes build, as equals does, so 2.4.0 and 2.4.0+1375 can hash differently
        // although compareTo returns 0.
        return Objects.hash(major, minor, patch, prerelease, build);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SemVersion))
            return false;
        SemVersion other = (SemVersion) obj;
        return major == other.major && minor == other.minor && patch == other.patch
                && Objects.equals(prerelease, other.prerelease) && Objects.equals(build, other.build);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (prerelease != null ? "-" + prerelease : "")
                + (build != null ? "+" + build : "");
    }
}
