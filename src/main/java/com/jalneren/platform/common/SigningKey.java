/*
 * Holds an Ed25519 private key with its key id and matching VerifyKey, and signs raw bytes with
 * the private half. A key comes either from generate, which makes a new pair, or from fromJson,
 * which rebuilds both halves from base64 in a key file. fromJson then signs and verifies a fixed
 * probe, so a file whose halves don't match is rejected before the key is returned. write and read
 * go through toJson and fromJson, and the key id is checked through Names.isKid on both paths.
 */
package com.jalneren.platform.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * An Ed25519 key pair: the private half for signing, plus its {@link VerifyKey}.
 */
public final class SigningKey {

    private final String kid;
    private final PrivateKey privateKey;
    private final VerifyKey verifyKey;

    /**
     * Private, so every instance comes from generate or fromJson, and both factories pair the
     * private half with a VerifyKey under the same kid.
     */
    private SigningKey(String kid, PrivateKey priv, VerifyKey verify) {
        this.kid = kid;
        this.privateKey = priv;
        this.verifyKey = verify;
    }

    /** A fresh key pair under the given key id. */
    public static SigningKey generate(String kid) {
        // Checked before key generation, so a bad id fails without the cost of making a pair.
        if (!Names.isKid(kid)) {
            throw new IllegalArgumentException("bad key id: " + kid);
        }
        try {
            KeyPair pair =
                    KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            return new SigningKey(kid, pair.getPrivate(), VerifyKey.of(kid, pair.getPublic()));
        } catch (GeneralSecurityException cause) {
            // Unchecked, so callers need not declare the security exception; it surfaces only if
            // the runtime cannot provide Ed25519.
            throw new IllegalStateException(cause);
        }
    }

    public String kid() {
        return kid;
    }

    public VerifyKey verifyKey() {
        return verifyKey;
    }

    public byte[] sign(byte[] message) {
        try {
            // A fresh Signature per call, so concurrent sign calls share no mutable signing state.
            Signature sig = Signature.getInstance("Ed25519");
            sig.initSign(privateKey);
            sig.update(message);
            return sig.sign();
        } catch (GeneralSecurityException cause) {
            throw new IllegalStateException(cause);
        }
    }

    // ---- key files --------------------------------------------------------

    public String toJson() {
        // Format 1, type ed25519-private, with both halves in base64 and a trailing newline;
        // because this text carries the private key, write passes it to Json.writeSecret and not
        // writeText.
        return Json.pretty(new KeyFileJson(
                        1, "ed25519-private", kid, Codec.b64(RawKeys.ed25519Private(privateKey)), verifyKey.publicB64()))
                + "\n";
    }

    public static SigningKey fromJson(String json) {
        KeyFileJson keyFile = Json.read(json, KeyFileJson.class);
        // A public-only key file fails here because its privateKey is null; a wrong format number
        // or type fails the same way.
        if (keyFile.format() != 1
                || !"ed25519-private".equals(keyFile.type())
                || keyFile.privateKey() == null
                || keyFile.publicKey() == null) {
            throw new IllegalArgumentException("not an Ed25519 private key file");
        }
        SigningKey key = new SigningKey(
                keyFile.kid(),
                RawKeys.ed25519Private(Codec.unb64(keyFile.privateKey())),
                VerifyKey.of(keyFile.kid(), keyFile.publicKey()));
        // one sign + one verify at load, so a file carrying two keys' halves fails here
        byte[] probe = "ntm key check".getBytes(StandardCharsets.US_ASCII);
        if (!key.verifyKey.verify(probe, key.sign(probe))) {
            throw new IllegalArgumentException("the private and public half of this key file don't belong together");
        }
        return key;
    }

    public void write(Path file) throws IOException {
        Json.writeSecret(file, toJson());
    }

    public static SigningKey read(Path file) throws IOException {
        // A parse or key problem surfaces as IllegalArgumentException from fromJson, while file
        // errors stay IOException.
        return fromJson(Files.readString(file));
    }

    /**
     * NEVER prints the private half.
     */
    @Override
    public String toString() {
        return "SigningKey[" + kid + "]";
    }
}
