package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.common.Sha256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The self-update's own try count. The counter binds to the staged batch via its
 * digest, so a newly staged batch starts with fresh tries.
 */
final class SwapGuard {

    private static final Logger LOG = Logger.getLogger(SwapGuard.class.getName());

    /** Tries per staged batch. */
    static final int MAX_TRIES = 2;

    private SwapGuard() { }

    private static Path file(Install install) { return install.state("boot-swap.txt"); }

    /**
     * The digest of staged.json identifies the batch. Every unreadable case maps to "none" and
     * shares one counter.
     */
    private static String stagedId(Install install) {
        try {
            return Sha256.hex(Files.readAllBytes(install.appNext().resolve("staged.json")));
        } catch (IOException e) {
            return "none";
        }
    }

    /**
     * With MAX_TRIES 2, tries 0 and 1 are allowed.
     */
    static boolean mayTry(Install install) { return tries(install) < MAX_TRIES; }

    static int tries(Install install) {
        try {
            // File format: "<digest> <count>".
            String[] parts = Files.readString(file(install), StandardCharsets.UTF_8).trim().split(" ");
            // A different digest means a newly staged batch, which starts again from 0.
            if (parts.length != 2 || !parts[0].equals(stagedId(install))) return 0;
            return Integer.parseInt(parts[1]);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    static void noteTry(Install install) {
        try {
            // Rewrites the whole file: "<digest> 1" becomes "<digest> 2", after which mayTry is
            // false.
            Files.writeString(file(install), stagedId(install) + " " + (tries(install) + 1),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.log(Level.INFO, "boot-swap.txt not written", e);
        }
    }

    /** Removes the try count file. */
    static void done(Install install) {
        try {
            Files.deleteIfExists(file(install));
        } catch (IOException e) {
            LOG.log(Level.FINE, "boot-swap.txt not removed", e);
        }
    }

    /**
     * Removes the boot-swap-* folders in the downloads folder. A folder still in use
     * stays behind for the next Boot.
     */
    static void cleanUp(Install install) {
        if (!Files.isDirectory(install.downloads())) return;
        Path own;
        try {
            own = Path.of(SwapGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            own = null;
        }
        try (var dirs = Files.newDirectoryStream(install.downloads(), "boot-swap-*")) {
            // Children are deleted before their parents. A folder that fails keeps its remaining
            // files, and the loop goes on with the next folder. The folder this starter runs from
            // stays: where open files can be deleted, its jars would vanish under it.
            for (Path dir : dirs) if (own == null || !own.startsWith(dir)) try (var walk = Files.walk(dir)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList())
                    Files.deleteIfExists(path);
            } catch (IOException e) {
                LOG.log(Level.FINE, "not removed (in use?): " + dir, e);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "downloads folder unreadable", e);
        }
    }

}
