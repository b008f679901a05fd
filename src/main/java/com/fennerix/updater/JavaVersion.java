/*
 * Parses a Java version string into its dotted numbers and an optional tail after '_' or '+', made
 * of the separator, a number and leftover text. Ordering compares these parsed parts, while
 * equality and hashing use the raw string, so "11" and "11.0.0" order as equal yet are not equal.
 * toSemVersion maps both the old "1.x" scheme and the newer scheme onto SemVersion.
 */
package com.fennerix.updater;

/**
 * A Java version that can be of different formats, depending on OLD or NEW-SEMANTIC versioning
 * (where OLD is used until Java 8).
 */
public class JavaVersion implements Comparable<JavaVersion> {
    private final String string;
    private final int[] nums;

    /**
     * The separator character ('_' or '+', else 0), the number after it (0 if none) and any text
     * that follows it.
     */
    private final char extraPrefix;
    private final int extraNum;
    private final String extra;

    public JavaVersion(String value) {
        this.string = value;

        String[] mainAndExtra = value.split("[_\\+]");

        // A suffix such as "-ea" right after the numbers ("21-ea+35") is not part of them.
        String[] numsStr = mainAndExtra[0].split("-")[0].split("\\.");
        this.nums = new int[numsStr.length];
        for (int i = 0; i < nums.length; i++) {
            this.nums[i] = Integer.parseInt(numsStr[i]);
        }

        if (mainAndExtra.length > 1) {
            // The separator is read from the original string just past the main part; e.g.
            // "1.8.0_292-b10" gives '_', extraNum 292 and extra "b10".
            this.extraPrefix = value.charAt(mainAndExtra[0].length());
            String[] numAndExtra = mainAndExtra[1].split("-");
            if (numAndExtra.length > 1) {
                extraNum = Integer.parseInt(numAndExtra[0]);
                extra = numAndExtra[1];
            }
            else {
                // Without a dash the tail is either a number, kept in extraNum, or text that fails
                // to parse, kept whole in extra with extraNum 0.
                int n = 0;
                try {
                    n = Integer.parseInt(numAndExtra[0]);
                }
                catch (NumberFormatException e) {
                    // this can be normal, when version does not have numbers
                }
                extraNum = n;
                if (n == 0) {
                    this.extra = numAndExtra[0];
                }
                else {
                    this.extra = null;
                }
            }
        }
        else {
            this.extraPrefix = 0;
            this.extraNum = 0;
            this.extra = null;
        }
    }

    /** Returns a version with only the numeric parts, dropping any non-numeric extra text. */
    public JavaVersion toNumeric() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < nums.length; i++) {
            if (i > 0) {
                s.append('.');
            }
            s.append(Integer.toString(nums[i]));
        }
        // Only a positive tail number survives, so "1.8.0_292-b10" becomes "1.8.0_292".
        if (extraNum > 0) {
            s.append(extraPrefix);
            s.append(Integer.toString(extraNum));
        }

        return new JavaVersion(s.toString());
    }

    public SemVersion toSemVersion() {
        int major = 0, minor = 0, patch = 0;
        String prerelease = null, build = null;

        // A first number below 2 marks the old scheme, which needs three numbers: "1.8.0_292-b10"
        // maps to 8.0.292 with build "10", while "13.0.1+9" maps to 13.0.1 with build "9".
        if (nums[0] < 2) {
            major = nums[1];
            minor = nums[2];
            patch = extraNum;
            if (extra != null) {
                if (extra.startsWith("b")) {
                    int b = Integer.parseInt(extra.substring(1));
                    build = b + "";
                }
            }
        }
        else {
            major = nums[0];
            minor = nums.length > 1 ? nums[1] : 0;
            patch = nums.length > 2 ? nums[2] : 0;
            if (extraPrefix == '+') {
                build = Integer.toString(extraNum);
            }
        }

        return new SemVersion(major, minor, patch, prerelease, build);
    }

    @Override
    public int compareTo(JavaVersion o) {
        // Missing trailing numbers count as 0; then the tail number decides, and on a tie a
        // version without extra text sorts before one with it.
        int max = Math.max(nums.length, o.nums.length);
        for (int i = 0; i < max; i++) {
            int num1 = i < nums.length ? nums[i] : 0;
            int num2 = i < o.nums.length ? o.nums[i] : 0;
            if (num1 < num2) {
                return -1;
            }
            else if (num1 > num2) {
                return 1;
            }
        }

        if (extraNum > o.extraNum) {
            return 1;
        }
        else if (extraNum < o.extraNum) {
            return -1;
        }

        if (extra == null) {
            if (o.extra != null) {
                return -1;
            }
            return 0;
        }
        else {
            if (o.extra != null) {
                return extra.compareTo(o.extra);
            }
            else {
                return 1;
            }
        }
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof JavaVersion))
            return false;
        JavaVersion other = (JavaVersion) obj;
        return string.equals(other.string);
    }

    @Override
    public String toString() {
        return string;
    }


    /**
     * Builds the version from the running JVM's java.runtime.version property.
     */
    public static JavaVersion getRuntimeVersion() {
        // example: 6.0.18_01-b03
        // example: 13.0.1+9
        String version = System.getProperty("java.runtime.version");
        return new JavaVersion(version);
    }
}
