package com.fennerix.updater;

/** The types of packages: a JRE or JDK distribution. */
public enum JavaPackageType {jre, jdk}
