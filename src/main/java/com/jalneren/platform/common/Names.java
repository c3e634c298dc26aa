package com.jalneren.platform.common;

import java.util.regex.Pattern;

/** The shapes of the names that travel between server and client. Each test is false on null. */
public final class Names {

    /** Module and channel ids. */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");
    /** Key ids hold no dot: a compact envelope joins kid, payload and signature with dots. */
    private static final Pattern KID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /** What {@link Codec#b64} makes of 16 random bytes. */
    private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{22}");

    private Names() {}

    public static boolean isId(String text) {
        return text != null && ID.matcher(text).matches();
    }

    public static boolean isKid(String text) {
        return text != null && KID.matcher(text).matches();
    }

    public static boolean isSha256(String text) {
        return text != null && SHA256.matcher(text).matches();
    }

    public static boolean isNonce(String text) {
        return text != null && NONCE.matcher(text).matches();
    }

    /**
     * A relative path with {@code /} between its parts, as release lists and module zips name
     * their files: no absolute path, backslash or drive colon, and no empty, {@code .} or
     * {@code ..} part.
     */
    public static boolean isSafePath(String path) {
        if (path == null || path.isEmpty() || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0) {
            return false;
        }
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }
}
