/*
 * Names of the launcher's system properties as string constants, so that every lookup of a
 * property uses one spelling of its key.
 */
package com.fennerix.updater;

/** The constant system properties used in the launcher. */
public class LauncherSystemProperties {
    public static final String UPDATER_RUN = "updater.run";

    public static final String UPDATE_JAVA = "update.java";

    public static final String EXTERNAL_STOP = "externalStop";

    public static final String SHUTDOWN_DELAY_START = "shutDownDelayStart";

    public static final String SHUTDOWN_DELAY_STOP = "shutDownDelayStop";
}
