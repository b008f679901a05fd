package com.fennerix.updater;

/**
 * Identifies a Java package by type, architecture and version. This is usually part of the
 * {@link JavaPackage} class.
 */
public class JavaIdentifier {
    private final JavaPackageType type;
    private final Architecture architecture;
    private final SemVersion version;

    public JavaIdentifier(JavaPackageType type, Architecture architecture, SemVersion version) {
        this.type = type;
        this.architecture = architecture;
        this.version = version;
    }

    /**
     * Constructs class based on the content of the parameter.
     */
    public JavaIdentifier(JavaIdentifier java) {
        this(java.type(), java.architecture(), java.version());
    }

    /**
     * @return the type of Java package: a JDK or JRE distribution.
     */
    public JavaPackageType type() {
        return type;
    }

    /**
     * @return the architecture the package is for: which operating system and bitness arch the Java
     *         distribution is compiled for.
     */
    public Architecture architecture() {
        return architecture;
    }

    /**
     * @return the Java version of the Java package in Semantic Versioning format.
     */
    public SemVersion version() {
        return version;
    }

    /**
     * Returns a plain JavaIdentifier without the subclass fields. Because equals compares classes,
     * use this to compare a package or installation with another by type, architecture and version
     * only.
     */
    public JavaIdentifier identifier() {
        return new JavaIdentifier(type, architecture, version);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((architecture == null) ? 0 : architecture.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a JavaPackage is never equal to a JavaIdentifier
        // with the same three fields.
        if (getClass() != obj.getClass())
            return false;
        JavaIdentifier other = (JavaIdentifier) obj;
        // Enum constants are compared by identity, which also covers null on either side.
        if (architecture != other.architecture)
            return false;
        if (type != other.type)
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        }
        else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Same field order and "_" separator that JavaPackage.toFileName uses and
        // JavaPackage.fromFile splits on.
        return type + "_" + architecture + "_" + version;
    }
}
