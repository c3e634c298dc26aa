package com.jalneren.platform.common;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Byte encodings on the wire: URL-safe base64 without padding, so a value can stand in a URL
 * query as it is, and hex.
 */
public final class Codec {

    private Codec() {}

    public static String b64(byte[] raw) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    /** IllegalArgumentException on anything that is not base64, null included. */
    public static byte[] unb64(String text) {
        if (text == null) throw new IllegalArgumentException("no base64 text");
        return Base64.getUrlDecoder().decode(text);
    }

    public static byte[] unhex(String text) {
        return HexFormat.of().parseHex(text);
    }
}
