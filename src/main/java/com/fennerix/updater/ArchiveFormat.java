package com.fennerix.updater;

/**
 * The archive formats that can be read.
 */
public enum ArchiveFormat {
    ZIP(".zip"), TAR_GZIP(".tar.gz");

    private final String fileEnding;

    ArchiveFormat(String fileEnding) {
        // Stored lower case so that of() and removeEnding() match endings regardless of the
        // filename's case.
        this.fileEnding = fileEnding.toLowerCase();
    }

    /**
     * @return the archive format that the file has, determined from the filename ending.
     */
    public static ArchiveFormat of(String fileName) {
        fileName = fileName.toLowerCase();
        for (ArchiveFormat f : ArchiveFormat.values()) {
            if (fileName.endsWith(f.fileEnding)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown archive format: " + fileName);
    }

    /**
     * @return the filename ending for the archive format.
     */
    public String fileEnding() {
        return fileEnding;
    }

    /**
     * @return the filename without the extension of this format, or throws an exception if the
     *         filename does not have the ending.
     */
    public String removeEnding(String fileName) {
        if (fileName.toLowerCase().endsWith(fileEnding)) {
            // Keeps the original case of the rest of the name, e.g. "JDK_x.ZIP" gives "JDK_x".
            return fileName.substring(0, fileName.length() - fileEnding.length());
        }
        else {
            throw new IllegalArgumentException("Filename does not contain any expected ending '" + fileEnding + "': " + fileName);
        }
    }
}
