/*
 * Wraps an Ed25519 public key under a checked key id, keeping both the raw bytes and a JDK
 * PublicKey built from them, and checks signatures with it. It is built from base64, as in key
 * files and SigningKey.fromJson, or from a JDK key, as in SigningKey.generate. Equality and
 * hashing use the id together with the raw bytes.
 */
package com.jalneren.platform.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * An Ed25519 public key under a key id.
 *
 * <p>{@link #fromJson} also accepts private-key files and reads only their public half.
 */
public final class VerifyKey {

    private final String kid;
    private final byte[] raw;
    private final PublicKey key;

    private VerifyKey(String kid, byte[] raw) {
        if (!Names.isKid(kid)) {
            throw new IllegalArgumentException("bad key id: " + kid);
        }
        this.kid = kid;
        // The stored bytes are a copy, so later changes to the caller's array cannot alter this
        // key or the PublicKey derived from it.
        this.raw = raw.clone();
        this.key = RawKeys.ed25519Public(this.raw);
    }

    public static VerifyKey of(String kid, String publicB64) {
        return new VerifyKey(kid, Codec.unb64(publicB64));
    }

    /**
     * Package-private; SigningKey.generate uses it to turn a freshly generated public key into raw
     * bytes.
     */
    static VerifyKey of(String kid, PublicKey key) {
        return new VerifyKey(kid, RawKeys.ed25519Public(key));
    }

    public String kid() {
        return kid;
    }

    /** Base64 of the raw public key bytes -- what a key file holds. */
    public String publicB64() {
        return Codec.b64(raw);
    }

    /** {@code true} only on a genuine signature over exactly these bytes. */
    public boolean verify(byte[] message, byte[] signature) {
        // An Ed25519 signature is 64 bytes, so any other length is rejected without creating a
        // Signature.
        if (message == null || signature == null || signature.length != 64) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(message);
            return sig.verify(signature);
        } catch (GeneralSecurityException | RuntimeException ignored) {
            return false;
        }
    }

    // ---- key files --------------------------------------------------------

    public String toJson() {
        // A public key file carries a null private key and type ed25519-public.
        return Json.pretty(new KeyFileJson(1, "ed25519-public", kid, null, publicB64())) + "\n";
    }

    public static VerifyKey fromJson(String json) {
        KeyFileJson keyFile = Json.read(json, KeyFileJson.class);
        // Both file types are accepted, and for a private file only its public half is read.
        if (keyFile.format() != 1
                || keyFile.publicKey() == null
                || !("ed25519-public".equals(keyFile.type()) || "ed25519-private".equals(keyFile.type()))) {
            throw new IllegalArgumentException("not an Ed25519 key file");
        }
        return of(keyFile.kid(), keyFile.publicKey());
    }

    public void write(Path file) throws IOException {
        Json.writeText(file, toJson());
    }

    public static VerifyKey read(Path file) throws IOException {
        return fromJson(Files.readString(file));
    }

    @Override
    public boolean equals(Object o) {
        // The same key bytes under two different ids are not equal.
        return o instanceof VerifyKey that && kid.equals(that.kid) && Arrays.equals(raw, that.raw);
    }

    @Override
    public int hashCode() {
        return 31 * kid.hashCode() + Arrays.hashCode(raw);
    }

    @Override
    public String toString() {
        // Shows only the id and public bytes, so logging a VerifyKey exposes no secret.
        return "VerifyKey[" + kid + " " + publicB64() + "]";
    }
}
