/*
 * Holds an exclusive operating-system lock on one file for as long as the instance is open.
 * acquire creates the parent folders and the file, then tries the lock without waiting. It throws
 * AlreadyRunningException when another process holds the lock or this JVM already does, and close
 * releases the lock and the channel.
 */
package com.jalneren.platform.client;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class SingleInstance implements AutoCloseable {

    public static final class AlreadyRunningException extends IOException {
        public AlreadyRunningException() {
            super("NosTale Manager is already running for this Windows user. "
                    + "Only one manager can use the licence at a time. "
                    + "Use the window that is open already, or close it and start again.");
        }
    }

    private final FileChannel channel;
    private final FileLock lock;

    private SingleInstance(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * The channel is closed on every failing path, so a refused acquire leaves no open handle
     * behind.
     */
    public static SingleInstance acquire(Path lockFile) throws IOException {
        Files.createDirectories(lockFile.toAbsolutePath().getParent());
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        if (lock == null) {
            channel.close();
            throw new AlreadyRunningException();
        }
        return new SingleInstance(channel, lock);
    }

    @Override
    public void close() {
        try {
            lock.release();
        } catch (IOException ignored) {
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
