package com.jalneren.platform.common;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * A signed datum: base64 payload bytes plus an Ed25519 signature over a type-tagged form of them.
 *
 * <p>As JSON:
 *
 * <pre>{@code { "kid":"...", "payload":"<base64>", "sig":"<base64>" } }</pre>
 *
 * <p>As a compact string: {@code kid.payloadB64.sigB64}.
 */
public record SignedEnvelope(String kid, String payload, String sig) {

    /**
     * Each type tag goes into the signed bytes, so a signature made as one type fails verification
     * as another.
     */
    public static final String PASS = "pass";

    public static final String RELEASE = "release";

    public static final String TIME = "time";

    /**
     * Sign raw bytes as the given type.
     */
    public static SignedEnvelope sign(String type, byte[] raw, SigningKey key) {
        byte[] sig = key.sign(signedBytes(type, raw));
        return new SignedEnvelope(key.kid(), Codec.b64(raw), Codec.b64(sig));
    }

    /**
     * Check the signature against the trusted key with this envelope's {@code kid} and hand back
     * the raw bytes.
     */
    public byte[] verify(String type, Collection<VerifyKey> trusted) throws VerifyException {
        if (kid == null || payload == null || sig == null) {
            throw new VerifyException("incomplete signed envelope");
        }
        VerifyKey key = null;
        // The first trusted key with a matching kid wins; a later key with the same kid is never
        // tried.
        for (VerifyKey candidate : trusted) {
            if (candidate.kid().equals(kid)) {
                key = candidate;
                break;
            }
        }
        if (key == null) {
            throw new VerifyException("signed with an unknown key: " + kid);
        }

        byte[] raw;
        byte[] signature;
        try {
            // Decoding happens only after a key is found, and bad base64 is reported as a
            // VerifyException.
            raw = Codec.unb64(payload);
            signature = Codec.unb64(sig);
        } catch (IllegalArgumentException cause) {
            throw new VerifyException("malformed signed envelope", cause);
        }
        // An unknown type makes signedBytes throw IllegalArgumentException here, not
        // VerifyException.
        if (!key.verify(signedBytes(type, raw), signature)) {
            throw new VerifyException("bad signature on " + type);
        }
        return raw;
    }

    /** Raw bytes WITHOUT signature verification. */
    public byte[] unverifiedPayload() {
        // Nothing here checks the signature, so payloadSha256 also hashes unchecked bytes.
        return Codec.unb64(payload);
    }

    /** Hex SHA-256 of the payload bytes. */
    public String payloadSha256() {
        return Sha256.hex(unverifiedPayload());
    }

    /** {@code kid.payloadB64.sigB64}. */
    public String compact() {
        return kid + "." + payload + "." + sig;
    }

    /** Accepts exactly three dot-separated parts: a valid key id and two non-empty fields. */
    public static SignedEnvelope parseCompact(String text) throws VerifyException {
        String[] parts =
                text == null ? new String[0] : text.trim().split("\\.", -1);
        if (parts.length != 3 || !Names.isKid(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new VerifyException("malformed compact signed envelope");
        }
        return new SignedEnvelope(parts[0], parts[1], parts[2]);
    }

    public String toJson() {
        return Json.write(this);
    }

    public static SignedEnvelope fromJson(String text) throws VerifyException {
        try {
            return Json.read(text, SignedEnvelope.class);
        } catch (IllegalArgumentException cause) {
            throw new VerifyException("malformed signed envelope", cause);
        }
    }

    /** The bytes the signature covers: domain tag, version, type, then payload. */
    static byte[] signedBytes(String type, byte[] raw) {
        // Only these three types can be signed or verified.
        if (!PASS.equals(type) && !RELEASE.equals(type) && !TIME.equals(type)) {
            throw new IllegalArgumentException("unknown signed type: " + type);
        }
        // Every existing signature covers this exact prefix, for example "ntm-sig-v1 pass\n", so
        // changing its text invalidates them all.
        byte[] head = ("ntm-sig-v1 " + type + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[head.length + raw.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(raw, 0, out, head.length, raw.length);
        return out;
    }
}
