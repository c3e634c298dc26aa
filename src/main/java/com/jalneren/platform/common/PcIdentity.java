package com.jalneren.platform.common;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * The X25519 keypair that names a computer.
 *
 * <p>
 * The pc id is the hex SHA-256 of the raw public key.
 * </p>
 */
public final class PcIdentity {

    private final PrivateKey privateKey;
    private final byte[] publicRaw;

    /**
     * Stores the array as given. The factories here pass fresh arrays, and publicRaw() hands out
     * copies.
     */
    private PcIdentity(PrivateKey privateKey, byte[] publicRaw) {
        this.privateKey = privateKey;
        this.publicRaw = publicRaw;
    }

    /** A fresh key pair. */
    public static PcIdentity generate() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            return new PcIdentity(pair.getPrivate(), RawKeys.x25519Public(pair.getPublic()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The identity of a raw private and public key, each 32 bytes. The public key must be the one
     * the private key derives.
     */
    public static PcIdentity fromRaw(byte[] privateRaw, byte[] publicRaw) {
        // Deriving and comparing rejects a pair whose halves don't match.
        PcIdentity pc = fromPrivateRaw(privateRaw);
        if (!Arrays.equals(pc.publicRaw, publicRaw)) {
            throw new IllegalArgumentException("the PC's public key doesn't belong to its private key");
        }
        return pc;
    }

    /** The identity of a raw private key, its public half derived from it. */
    public static PcIdentity fromPrivateRaw(byte[] privateRaw) {
        PrivateKey privateKey = RawKeys.x25519Private(privateRaw);
        // The public half is the private scalar times the X25519 base point.
        byte[] base = new byte[32];
        // The base point has u = 9, written as 32 little-endian bytes, so only byte 0 is set.
        base[0] = 9;
        return new PcIdentity(privateKey, ModuleKeys.x25519(privateKey, base));
    }

    /** A copy of the raw public key. */
    public byte[] publicRaw() {
        // A copy, so callers can't change the key the pc id is derived from.
        return publicRaw.clone();
    }

    /** The public key in base 64. */
    public String publicB64() {
        return Codec.b64(publicRaw);
    }

    /** Raw private key bytes. */
    public byte[] privateRaw() {
        return RawKeys.x25519Private(privateKey);
    }

    /** The pc id: hex SHA-256 of the raw public key. */
    public String pcId() {
        return pcId(publicRaw);
    }

    /** The pc id a raw public key names. */
    public static String pcId(byte[] publicRaw) {
        // Anything not exactly 32 bytes is refused before hashing.
        if (publicRaw == null || publicRaw.length != 32) {
            throw new IllegalArgumentException("a PC key has 32 bytes");
        }
        return Sha256.hex(publicRaw);
    }

    /** Parses a public key in base 64. */
    public static byte[] parsePublic(String pcKeyB64) {
        byte[] raw = Codec.unb64(pcKeyB64);
        RawKeys.x25519Public(raw); // fails the shape check now, not later
        return raw;
    }

    /**
     * The key object itself, not a copy, visible only inside the package.
     */
    PrivateKey privateKey() {
        return privateKey;
    }

    static PublicKey publicKey(byte[] raw) {
        return RawKeys.x25519Public(raw);
    }

    @Override
    public String toString() {
        // Shows only the pc id, so logging an identity leaves out the private key.
        return "PcIdentity[" + pcId() + "]";
    }
}
