/*
 * Reports a lack of free disk space for a directory, with a message giving usable and needed
 * bytes; parse turns a general IOException whose message mentions lack of space into this type,
 * keeping the original as its cause.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Thrown when there is not enough free space to do an operation to local disk.
 */
public class NotEnoughSpaceException extends IOException {
    private static final long serialVersionUID = -2756654144100440450L;

    public NotEnoughSpaceException(Path dir, long available, long required) {
        super(dir + " available: " + available + " needed:" + required);
    }

    public NotEnoughSpaceException(Path dir, IOException cause) {
        // Usable space is queried at construction, so the message shows -1 when it can't be read.
        super(dir + " available: " + PathUtil.usableSpace(dir), cause);
    }

    public static IOException parse(IOException e, Path dir) {
        if (e.getMessage() == null) {
            return e;
        }

        String lcMsg = e.getMessage().toLowerCase();
        if (lcMsg.contains("not enough space")) {
            return new NotEnoughSpaceException(dir, e);
        }
        if (lcMsg.contains("no space left")) {
            return new NotEnoughSpaceException(dir, e);
        }

        return e;
    }
}
