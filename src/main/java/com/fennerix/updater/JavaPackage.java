package com.fennerix.updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A Java package archive file.
 */
public class JavaPackage extends JavaIdentifier {
    private final Path file;
    private final ArchiveFormat format;

    public JavaPackage(Path file, JavaIdentifier java, ArchiveFormat format) {
        // Takes type, architecture and version from the given identifier.
        super(java);
        this.file = file;
        this.format = format;
    }

    /**
     * @return the package archive file.
     */
    public Path file() {
        return file;
    }

    /**
     * @return the archive format that the package file uses.
     */
    public ArchiveFormat format() {
        return format;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(file, format);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        JavaPackage other = (JavaPackage) obj;
        return Objects.equals(file, other.file) && format == other.format;
    }

    @Override
    public String toString() {
        // Only the file name, so two packages in different directories print the same.
        return file.getFileName().toString();
    }

    /**
     * @return the name that this {@link JavaPackage} would have on disk (without any directory
     *         component).
     */
    public String toFileName() {
        return toFileName(this);
    }

    /**
     * @return the name that a given {@link JavaIdentifier} would have as local filename.
     */
    public static String toFileName(JavaIdentifier java) {
        // getArchiveFormat throws for macosx, so no file name exists for macosx identifiers.
        ArchiveFormat format = getArchiveFormat(java.architecture());
        // Builds "type_architecture_version" plus the format ending, e.g.
        // "jdk_win64_<version>.zip". fromFile splits this back on "_".
        return java.type() + "_" + java.architecture() + "_" + java.version() + format.fileEnding();
    }

    /**
     * @return if a given file is a java archive-package file.
     */
    public static boolean is(Path file) {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        String filename = file.getFileName().toString();
        // This prefix check is case sensitive, while ArchiveFormat.of ignores case.
        if (!filename.startsWith("jre") && !filename.startsWith("jdk")) {
            return false;
        }
        if (!filename.endsWith(ArchiveFormat.ZIP.fileEnding())
                && !filename.endsWith(ArchiveFormat.TAR_GZIP.fileEnding())) {
            return false;
        }
        return true;
    }

    /**
     * @return a java package matching the given file. Throws an exception if it can't be parsed.
     */
    public static JavaPackage fromFile(Path file) {
        String filename = file.getFileName().toString();

        ArchiveFormat format = ArchiveFormat.of(filename);
        filename = format.removeEnding(filename);

        // Only the first three parts are used. A version containing "_" would lose everything
        // after it.
        String[] parts = filename.split("_");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid Java package name format: " + file);
        }

        // valueOf is case sensitive and throws IllegalArgumentException for an unknown type or
        // architecture.
        JavaIdentifier id = new JavaIdentifier(
                JavaPackageType.valueOf(parts[0]),
                Architecture.valueOf(parts[1]),
                new SemVersion(parts[2]));
        return new JavaPackage(file, id, format);
    }

    /**
     * @return the archive format used to archive Java packages for the given architecture.
     * */
    public static ArchiveFormat getArchiveFormat(Architecture arch) {
        switch (arch) {
        case linux32:
            return ArchiveFormat.TAR_GZIP;
        case linux64:
            return ArchiveFormat.TAR_GZIP;
        case win32:
            return ArchiveFormat.ZIP;
        case win64:
            return ArchiveFormat.ZIP;
        default:
            throw new IllegalArgumentException("Unsupported architecture: " + arch);
        }
    }
}
