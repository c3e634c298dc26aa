package com.jalneren.platform.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Module keys: each module version is protected with its own AES-256 key. It travels in two forms:
 *
 * <ul>
 *   <li>{@link Entry} — the raw 32 bytes.</li>
 *   <li>a wrapped key — sealed for one PC.</li>
 * </ul>
 *
 * <p>The seal is X25519 → HKDF-SHA256 → AES-256-GCM under the PC's identity key, with the PC id,
 * module and version bound in as associated data. Wire form: one byte of format version, then
 * the ephemeral public key, the nonce and the ciphertext with its tag.
 */
public final class ModuleKeys {

    /** HKDF info and AAD prefix, separating this seal from any other. */
    private static final String INFO = "ntm-module-key-v1";
    /**
     * First byte of the wire form. unwrap refuses any other value.
     */
    private static final byte VERSION = 1;
    /** version + eph pub + nonce + (ciphertext + 16-byte GCM tag) = 1+32+12+48. */
    public static final int WRAPPED_LENGTH = 1 + 32 + 12 + 32 + 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ModuleKeys() {}

    /** One module version's key, base64. */
    public record Entry(String module, String version, String sha256, String key) {
        public Entry {
            if (!Names.isId(module) || !Versions.isValid(version) || !Names.isSha256(sha256)) {
                throw new IllegalArgumentException("bad module key entry for " + module + " " + version);
            }
            // The key must decode to exactly 32 bytes, an AES-256 key.
            if (key == null || Codec.unb64(key).length != 32) {
                throw new IllegalArgumentException("a module key has 32 bytes: " + module + " " + version);
            }
        }

        /** From raw bytes. */
        public static Entry of(final String module, final String version,
                               final String sha256, final byte[] key) {
            return new Entry(module, version, sha256, Codec.b64(key));
        }

        public byte[] keyBytes() {
            return Codec.unb64(key);
        }
    }

    public record KeyList(List<Entry> keys) {
        public KeyList {
            keys = keys == null ? List.of() : List.copyOf(keys);
        }
    }

    public static byte[] newKey() {
        final byte[] k = new byte[32];
        RANDOM.nextBytes(k);
        return k;
    }

    /** Seals a module key for the PC with the given raw X25519 public key. */
    public static String wrap(final byte[] moduleKey, final byte[] pcPublicRaw,
                              final String module, final String version) {
        if (moduleKey == null || moduleKey.length != 32) {
            throw new IllegalArgumentException("a module key has 32 bytes");
        }
        // Derived before sealing, so the AAD binds the PC the key is sealed for.
        final String pcId = PcIdentity.pcId(pcPublicRaw);
        try {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("X25519");
            // A fresh ephemeral pair for each wrap, so two wraps of the same key for the same PC
            // differ.
            final KeyPair eph = gen.generateKeyPair();
            final byte[] ephPublic = RawKeys.x25519Public(eph.getPublic());
            final byte[] shared = x25519(eph.getPrivate(), pcPublicRaw);
            // The salt is the ephemeral public key, then the PC public key. unwrap must
            // concatenate in the same order, or the derived keys differ.
            final byte[] key = hkdf(shared, concat(ephPublic, pcPublicRaw),
                    INFO.getBytes(StandardCharsets.US_ASCII), 32);
            final byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(aad(pcId, module, version));
            // 32 bytes in, 48 out: the ciphertext plus the 16-byte tag, which fills the tail of
            // out exactly.
            final byte[] ct = c.doFinal(moduleKey);
            final byte[] out = new byte[WRAPPED_LENGTH];
            // Layout: [0] version, [1..32] ephemeral public key, [33..44] nonce, [45..92]
            // ciphertext and tag. That is 93 bytes in all.
            out[0] = VERSION;
            System.arraycopy(ephPublic, 0, out, 1, 32);
            System.arraycopy(nonce, 0, out, 33, 12);
            System.arraycopy(ct, 0, out, 45, ct.length);
            return Codec.b64(out);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped. An IllegalArgumentException from aad or
            // x25519 passes through unchanged.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a wrapped key on this PC. Every failure — malformed input, a key sealed for another
     * PC, module or version — is a {@link VerifyException}.
     */
    public static byte[] unwrap(final String wrapped, final PcIdentity pc,
                                final String module, final String version) throws VerifyException {
        final byte[] in;
        try {
            in = Codec.unb64(wrapped);
        } catch (IllegalArgumentException e) {
            throw new VerifyException("malformed wrapped key", e);
        }
        // Length and version are checked first, so the fixed-offset slices below stay in bounds.
        if (in.length != WRAPPED_LENGTH || in[0] != VERSION) {
            throw new VerifyException("malformed wrapped key");
        }
        final byte[] ephPublic = Arrays.copyOfRange(in, 1, 33);
        final byte[] nonce = Arrays.copyOfRange(in, 33, 45);
        final byte[] ct = Arrays.copyOfRange(in, 45, in.length);
        final byte[] pcPublic = pc.publicRaw();
        try {
            final byte[] shared = x25519(pc.privateKey(), ephPublic);
            final byte[] key = hkdf(shared, concat(ephPublic, pcPublic),
                    INFO.getBytes(StandardCharsets.US_ASCII), 32);
            final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The same AAD as in wrap, built with this PC's id. Any difference fails the GCM tag
            // check in doFinal.
            c.updateAAD(aad(pc.pcId(), module, version));
            return c.doFinal(ct);
        } catch (GeneralSecurityException | IllegalArgumentException | IllegalStateException e) {
            // GCM tag mismatch = another PC's key; IAE = a garbage ephemeral pub
            throw new VerifyException("this module key doesn't open on this PC for " + module + " " + version, e);
        }
    }

    /** The ECDH step: raw X25519 peer bytes in, shared secret out. An all-zero shared secret
     * (a low-order peer point) is refused. */
    static byte[] x25519(final PrivateKey priv, final byte[] peerPublicRaw) {
        try {
            final KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(priv);
            ka.doPhase(PcIdentity.publicKey(peerPublicRaw), true);
            final byte[] shared = ka.generateSecret();
            // The OR of all bytes is zero only if every byte is zero.
            int any = 0;
            for (byte b : shared) any |= b;
            if (any == 0) throw new IllegalArgumentException("weak X25519 public key");
            return shared;
        } catch (GeneralSecurityException e) {
            // Rethrown as IllegalArgumentException, which unwrap turns into VerifyException.
            throw new IllegalArgumentException("X25519 failed: " + e.getMessage(), e);
        }
    }

    /** HKDF-SHA256 (RFC 5869) — a null or empty salt counts as 32 zero bytes. */
    static byte[] hkdf(final byte[] ikm, final byte[] salt, final byte[] info, final int length)
            throws GeneralSecurityException {
        final Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        // Extract step: PRK = HMAC(salt, ikm).
        final byte[] prk = hmac.doFinal(ikm);
        hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
        final byte[] okm = new byte[length];
        byte[] block = new byte[0];
        int done = 0;
        int counter = 1;
        while (done < length) {
            // Expand step: T(n) = HMAC(PRK, T(n-1) || info || n), with T(0) empty.
            hmac.update(block);
            hmac.update(info);
            // The counter is a single byte. 32 bytes need only T(1).
            hmac.update((byte) counter);
            block = hmac.doFinal();
            final int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, okm, done, n);
            done += n;
            counter++;
        }
        return okm;
    }

    /** Domain, {@code pcId}, module and version bound to the ciphertext — a wrapped key for
     * another PC, module or version stops authenticating. */
    private static byte[] aad(final String pcId, final String module, final String version) {
        // Runs in both wrap and unwrap. In unwrap the exception is caught and becomes a
        // VerifyException.
        if (!Names.isId(module) || !Versions.isValid(version)) {
            throw new IllegalArgumentException("bad module id or version: " + module + " " + version);
        }
        // The domain and the three fields are joined by newlines into one string.
        return (INFO + "\n" + pcId + "\n" + module + "\n" + version).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
