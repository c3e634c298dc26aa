/*
 * Converts Ed25519 and X25519 keys between raw 32-byte arrays and JCA key objects. Public keys go
 * out by checking and cutting a fixed 12-byte DER prefix off `getEncoded()`, and come back in by
 * putting that prefix in front of the raw bytes and parsing the result as X.509. Private keys go
 * through the EdEC and XEC key specs instead. Every raw input passes the same 32-byte length check
 * first.
 */
package com.jalneren.platform.common;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.XECPrivateKey;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.XECPrivateKeySpec;
import java.util.Arrays;

/**
 * Raw 32-byte keys out of the JCA's key objects, and back in again.
 */
final class RawKeys {

    /** SPKI = 12-byte DER prefix for the OID, then {@code BIT STRING(public[32])}. */
    private static final byte[] ED25519_PREFIX =
            Codec.unhex("302a300506032b6570032100");
    /**
     * The same 12-byte length as the Ed25519 prefix, so `strip` and `publicKey` handle both curves
     * as `prefix.length + 32`.
     */
    private static final byte[] X25519_PREFIX =
            Codec.unhex("302a300506032b656e032100");

    private RawKeys() {
    }

    static byte[] ed25519Public(PublicKey key) {
        return strip(key.getEncoded(), ED25519_PREFIX);
    }

    static byte[] x25519Public(PublicKey key) {
        return strip(key.getEncoded(), X25519_PREFIX);
    }

    static PublicKey ed25519Public(byte[] raw) {
        return publicKey("Ed25519", ED25519_PREFIX, raw);
    }

    static PublicKey x25519Public(byte[] raw) {
        return publicKey("X25519", X25519_PREFIX, raw);
    }

    /** The raw private key bytes, not the PKCS#8 encoding. */
    static byte[] ed25519Private(PrivateKey key) {
        // The cast fails for a key of another algorithm, and an empty `Optional` becomes an
        // `IllegalStateException`.
        return ((EdECPrivateKey) key).getBytes()
                .orElseThrow(() -> new IllegalStateException("private key has no bytes"));
    }

    static byte[] x25519Private(PrivateKey key) {
        return ((XECPrivateKey) key).getScalar()
                .orElseThrow(() -> new IllegalStateException("private key has no bytes"));
    }

    static PrivateKey ed25519Private(byte[] raw) {
        // The length is checked before `KeyFactory`, so a short or null key fails with the same
        // message for either curve.
        check(raw);
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, raw));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an Ed25519 private key", e);
        }
    }

    static PrivateKey x25519Private(byte[] raw) {
        check(raw);
        try {
            return KeyFactory.getInstance("X25519")
                    .generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, raw));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an X25519 private key", e);
        }
    }

    private static PublicKey publicKey(String algorithm, byte[] prefix, byte[] raw) {
        check(raw);
        // For example, the 12-byte prefix plus 32 raw bytes gives 44 bytes of DER. `copyOf`
        // zero-pads the tail, and the next line fills it.
        byte[] der = Arrays.copyOf(prefix, prefix.length + 32);
        System.arraycopy(raw, 0, der, prefix.length, 32);
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an " + algorithm + " public key", e);
        }
    }

    private static byte[] strip(byte[] der, byte[] prefix) {
        // Only exactly `prefix.length + 32` bytes with a matching prefix pass. Any other encoding
        // throws rather than yielding 32 wrong bytes.
        if (der.length != prefix.length + 32 || !Arrays.equals(der, 0, prefix.length, prefix, 0, prefix.length)) {
            throw new IllegalStateException("unexpected public key encoding");
        }
        return Arrays.copyOfRange(der, prefix.length, der.length);
    }

    private static void check(byte[] raw) {
        // A null array and any length other than 32 are both refused here.
        if (raw == null || raw.length != 32) {
            throw new IllegalArgumentException("a key has 32 bytes");
        }
    }
}
