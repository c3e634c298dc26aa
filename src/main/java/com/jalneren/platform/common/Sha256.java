/*
 * Computes SHA-256 digests as lowercase hex, either of a byte array at once or of a file read in
 * 64 KiB blocks.
 */
package com.jalneren.platform.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 as lowercase hex. */
public final class Sha256 {

    private Sha256() {}

    public static String hex(byte[] data) {
        // Each call gets its own digest, so calls from several threads share no state.
        MessageDigest digest = digest();
        return HexFormat.of().formatHex(digest.digest(data));
    }

    /** Streams the file, so a large one is never held in memory. */
    public static String hex(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            // read returns -1 at the end, and only the n bytes it filled are fed to the digest.
            for (int n; (n = in.read(buf)) >= 0; ) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must offer SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
