/*
 * Extends SemVersion with a revision read from the build part, so "2.4.0+1375" has revision 1375.
 */
package com.fennerix.updater;

/**
 * The version of a product update: a semantic version whose build part is the numeric revision,
 * e.g. "2.4.0+1375".
 */
public class ProductVersion extends SemVersion {
    private final long revision;

    /**
     * @throws IllegalArgumentException if the text is not a semantic version with a numeric build
     *                                  part.
     */
    public ProductVersion(String version) {
        super(version);
        try {
            // build() is null when there is no '+' part, and Long.parseLong(null) throws
            // NumberFormatException, so both "2.4.0" and "2.4.0+abc" end as
            // IllegalArgumentException.
            this.revision = Long.parseLong(build());
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Missing numeric revision in product version: " + version, e);
        }
    }

    public long revision() {
        return revision;
    }
}
