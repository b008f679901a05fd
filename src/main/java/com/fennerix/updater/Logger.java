/*
 * Receives log messages, with an optional throwable for failures; implementations decide where
 * messages go.
 */
package com.fennerix.updater;

public interface Logger {
    public void log(String msg);

    public void log(String msg, Throwable t);
}
