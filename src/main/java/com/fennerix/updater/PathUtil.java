package com.fennerix.updater;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class PathUtil {
    /**
     * fileOrDir must be a directory, because newDirectoryStream throws for a plain file. Children
     * are removed first because Files.delete fails on a non-empty directory.
     */
    public static void deleteRecursive(Path fileOrDir) throws IOException {
        try (DirectoryStream<Path> in = Files.newDirectoryStream(fileOrDir)) {
            for (Path f : in) {
                if (Files.isDirectory(f)) {
                    deleteRecursive(f);
                }
                else {
                    Files.delete(f);
                }
            }
        }
        Files.delete(fileOrDir);
    }

    public static void copyRecursive(final Path srcDir, final Path destDir,
            final boolean createDestDir)
                    throws IOException {
        // Fails if any target directory or file already exists. With createDestDir false, destDir
        // must already exist, and srcDir's contents are copied into it.
        Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                Path relDir = srcDir.relativize(dir);
                // relDir is empty only for srcDir itself.
                if (createDestDir || !relDir.toString().isEmpty()) {
                    Files.createDirectory(destDir.resolve(relDir));
                }
                return super.preVisitDirectory(dir, attrs);
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Path rel = srcDir.relativize(file);
                Files.copy(file, destDir.resolve(rel));
                return super.visitFile(file, attrs);
            }
        });
    }

    /**
     * @return available space on file system where the file of the path is located, or -1 if it
     *         can't be queried.
     */
    public static long usableSpace(Path file) {
        if (file == null) {
            return -1;
        }
        // Walks up to the nearest existing ancestor, so a directory not yet created still reports
        // its volume's space. The walk stops at the root.
        while (file != null && !Files.exists(file) && file.getNameCount() > 0) {
            // try paths upward, so that we succeed with checking same volume
            file = file.getParent();
        }
        if (file == null || !Files.exists(file)) {
            return -1;
        }

        try {
            return Files.getFileStore(file).getUsableSpace();
        }
        catch (IOException e) {
            // just pass through
        }

        return -1;
    }

    /**
     * Throws an exception if a directory does not have enough free space.
     */
    public static void checkSpace(final Path dir, long bytes) throws NotEnoughSpaceException {
        long usable = usableSpace(dir);
        // A value of -1 means "unknown" and is treated as enough space.
        if (usable < 0) {
            // assume it is okay even if can't detect
            return;
        }
        // Exactly the usable amount passes.
        if (bytes > usable) {
            throw new NotEnoughSpaceException(dir, usable, bytes);
        }
    }
}
