package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.Install;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a second Boot away from a running one. One lock per installation, held for as
 * long as the owning process lives; the OS releases it with the process, so a crash
 * never leaves it locked.
 */
public final class InstanceLock {

    private static final Logger LOG = Logger.getLogger(InstanceLock.class.getName());

    /**
     * Static, so there is one lock per JVM, not per Install: while it is held, acquire returns
     * true for any installation.
     */
    private static FileChannel channel;
    private static FileLock lock;

    private InstanceLock() { }

    // A system without file locks is treated as free rather than blocking.
    public static synchronized boolean acquire(Install install) {
        // Already held by this JVM: succeeds again without reopening.
        if (lock != null && lock.isValid()) return true;
        try {
            Files.createDirectories(install.state());
            // The lock file stays on disk; the lock rides on the open channel, not
            // on the file itself.
            var opened = FileChannel.open(install.state("instance.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock taken;
            try {
                // Returns null when another process holds the lock.
                taken = opened.tryLock();
            } catch (OverlappingFileLockException e) {
                taken = null; // already held within this JVM
            } catch (IOException e) {
                opened.close();
                throw e;
            }
            // The channel is closed when the lock was not taken, so no handle stays open.
            if (taken == null) { opened.close(); return false; }
            channel = opened;
            lock = taken;
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "instance lock not taken", e);
            // An I/O failure counts as free.
            return true; // do not block running because of the lock
        }
    }

    public static synchronized void release() {
        try {
            if (lock != null) lock.release();
            if (channel != null) channel.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "instance lock release", e);
        }
        // Cleared even if the release failed, so the next acquire starts over.
        lock = null;
        channel = null;
    }
}
