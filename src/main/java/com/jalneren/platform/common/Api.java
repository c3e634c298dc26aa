package com.jalneren.platform.common;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * The wire contract of the public origin — what managers themselves talk to.
 * All signature checks live in {@link SignedEnvelope#verify}; this class only gives the shapes names.
 */
public final class Api {

    public static final String TIME = "/api/time";
    public static final String REDEEM = "/api/redeem";
    public static final String RENEW = "/api/renew";
    public static final String RESET = "/api/reset";
    /**
     * Trailing slash: a path segment is appended to RELEASE and FILE.
     */
    public static final String RELEASE = "/api/release/";
    public static final String FILE = "/api/file/";
    /** The scheme of {@code Authorization} for the protected file route. */
    public static final String PASS_AUTH = "Pass ";
    /** Upper bound, in bytes, for a public request body. */
    public static final int MAX_PUBLIC_BODY = 64 * 1024;

    private Api() {}

    public record Installed(String module, String version) {}

    /** Redeem or renew a licence for this PC. {@code nonce}, {@code token} and {@code bots} are optional. */
    public record LeaseRequest(String key, String pcKey, String core, String boot,
                               List<Installed> installed, String nonce, String token,
                               Integer bots) {
        public LeaseRequest {
            // A null list reads as empty. List.copyOf also refuses null elements.
            installed = installed == null ? List.of() : List.copyOf(installed);
        }
        /** Without nonce, token and bots. */
        public LeaseRequest(String key, String pcKey, String core, String boot,
                            List<Installed> installed) {
            this(key, pcKey, core, boot, installed, null, null, null);
        }
    }

    /** The signed pass, plus the server's time, the resets left and an optional token. */
    public record LeaseResponse(SignedEnvelope pass, long now, int resetsLeft, String token) {
        /** Without a token. */
        public LeaseResponse(SignedEnvelope pass, long now, int resetsLeft) {
            this(pass, now, resetsLeft, null);
        }
    }

    /** The server's time, optionally with a signed reading. */
    public record TimeResponse(long now, SignedEnvelope signed) {
        public TimeResponse(long now) {
            this(now, null);
        }
    }

    /** The payload of a signed time reading. */
    public record SignedTime(long now, String nonce) {
        /**
         * The reading, once its signature checks out under one of {@code trustedPassKeys} and
         * its nonce matches {@code expectedNonce}, so an old signed reading can't be replayed.
         */
        public static SignedTime verify(SignedEnvelope envelope, Collection<VerifyKey> trustedPassKeys,
                                        String expectedNonce) throws VerifyException {
            // An answer without a signature is refused before anything is parsed.
            if (envelope == null) throw new VerifyException("the time answer is not signed");
            // The signature is checked first, so only signed bytes ever reach the JSON reader.
            byte[] payload = envelope.verify("time", trustedPassKeys);
            SignedTime time;
            try {
                time = Json.read(payload, SignedTime.class);
            } catch (IllegalArgumentException e) {
                throw new VerifyException("malformed time answer", e);
            }
            // A null expected nonce refuses every answer instead of accepting any.
            if (expectedNonce == null || !expectedNonce.equals(time.nonce())) {
                throw new VerifyException("the time answer belongs to another request");
            }
            // A zero or negative time counts as no time at all.
            if (time.now() <= 0) throw new VerifyException("the time answer carries no time");
            return time;
        }
    }

    /** Error bodies: a code, its message, and optional detail, retry time and missing items. */
    public record ErrorBody(String error, String message, String detail,
                            Long retryAt, List<String> missing) {
        /** The typed code, or empty for one this build does not know. */
        public Optional<ApiError> known() {
            // An unknown code gives empty instead of failing, so a body with a newer code is still
            // readable.
            return ApiError.of(error);
        }
    }
}
