package com.jalneren.platform.common;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * The short-lived, signed document that lets a PC start.
 *
 * @param licence   the licence this pass was cut from
 * @param pc        the pc id, a SHA-256 of the PC's public key
 * @param issued    epoch seconds — start of validity
 * @param until     epoch seconds — end of validity; at most {@link #MAX_LIFETIME} after {@code issued}
 * @param bots      how many of this PC's accounts may be logged in at once
 * @param modules   the entitlements this pass covers
 * @param keys      wrapped module keys
 * @param minCore   the lowest core version, or null for none
 * @param channel   the update channel to take releases from, or null
 * @param nonce     the nonce of the request this pass answers, or null
 */
public record Pass(
        int format,
        String licence,
        String pc,
        long issued,
        long until,
        long licenceEnds,
        int bots,
        List<String> modules,
        List<WrappedKey> keys,
        String minCore,
        String channel,
        String nonce) {

    /** How long a pass may live, in seconds. */
    public static final long MAX_LIFETIME = 24 * 3600;

    /** How many seconds before its issue time a pass is already accepted. */
    public static final long CLOCK_SLACK = 5 * 60;

    /** Copies the lists, taking null as empty. */
    public Pass {
        // List.copyOf makes the lists immutable and throws on a null element.
        modules = modules == null ? List.of() : List.copyOf(modules);
        keys = keys == null ? List.of() : List.copyOf(keys);
    }

    /** An unsigned pass in format 1, without a nonce. */
    public static Pass of(String licence, String pc, long issued, long until, long licenceEnds, int bots,
                          List<String> modules, List<WrappedKey> keys, String minCore, String channel) {
        // Format 1 is the only format problem() accepts.
        return new Pass(1, licence, pc, issued, until, licenceEnds, bots, modules, keys, minCore,
                channel, null);
    }

    /** A copy of this pass carrying a request's nonce. */
    public Pass withNonce(String requestNonce) {
        // The nonce isn't checked here; sign and verify check it through problem().
        return new Pass(format, licence, pc, issued, until, licenceEnds, bots, modules, keys, minCore, channel,
                requestNonce);
    }

    /** A wrapped module key for one module version. */
    public record WrappedKey(String module, String version, String sha256, String key) {
    }

    /**
     * Refuses to sign a pass that verify would refuse.
     */
    public SignedEnvelope sign(SigningKey passKey) {
        String problem = problem();
        if (problem != null) {
            throw new IllegalArgumentException("not a valid pass: " + problem);
        }
        // The "pass" label must match the one verify asks for, so an envelope signed as another
        // document type isn't read as a pass.
        return SignedEnvelope.sign("pass", Json.bytes(this), passKey);
    }

    /** The signature first, then the pass itself. */
    public static Pass verify(SignedEnvelope envelope, Collection<VerifyKey> trustedPassKeys) throws VerifyException {
        // Nothing in the payload is parsed until the signature has checked out.
        byte[] payload = envelope.verify("pass", trustedPassKeys);
        Pass pass;
        try {
            pass = Json.read(payload, Pass.class);
        } catch (IllegalArgumentException e) {
            throw new VerifyException("malformed pass", e);
        }
        String problem = pass.problem();
        if (problem != null) {
            throw new VerifyException("pass refused: " + problem);
        }
        return pass;
    }

    /**
     * Half-open window. With issued 1000 and until 87400, a now from 700 up to 87399 is valid.
     */
    public boolean validAt(long now) {
        return now >= issued - CLOCK_SLACK && now < until;
    }

    /** Exact, case-sensitive match on the entitlement string. */
    public boolean covers(String entitlement) {
        return modules.contains(entitlement);
    }

    /**
     * True if any entitlement is in the pass; an empty collection gives false.
     */
    public boolean coversAny(Collection<String> entitlements) {
        for (String id : entitlements) {
            if (modules.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** The wrapped key of a module version, if this pass carries it. */
    public Optional<WrappedKey> keyFor(String module, String version) {
        for (WrappedKey k : keys) {
            // Both versions must be valid before compare sees them, so an invalid version never
            // matches.
            if (k.module().equals(module)
                    && Versions.isValid(k.version()) && Versions.isValid(version)
                    && Versions.compare(k.version(), version) == 0) {
                return Optional.of(k);
            }
        }
        return Optional.empty();
    }

    /**
     * The first rule this pass breaks, or null. Shared by sign and verify.
     */
    String problem() {
        if (format != 1) {
            return "format " + format;
        }
        if (licence == null || licence.isEmpty()) {
            return "no licence id";
        }
        if (!Names.isSha256(pc)) {
            return "bad pc id";
        }
        if (until <= issued) {
            return "ends before it starts";
        }
        // until > issued holds here, so the difference is positive.
        if (until - issued > MAX_LIFETIME) {
            return "longer than 24 hours";
        }
        // until may equal licenceEnds but not pass it.
        if (until > licenceEnds) {
            return "runs past the licence's end";
        }
        // Zero bots is allowed.
        if (bots < 0) {
            return "negative bot limit";
        }
        if (minCore != null && !Versions.isValid(minCore)) {
            return "bad minCore";
        }
        if (nonce != null && !Names.isNonce(nonce)) {
            return "bad nonce";
        }
        for (WrappedKey k : keys) {
            if (k == null || !Names.isId(k.module()) || !Versions.isValid(k.version())
                    || !Names.isSha256(k.sha256()) || k.key() == null) {
                return "bad module key entry";
            }
        }
        return null;
    }
}
