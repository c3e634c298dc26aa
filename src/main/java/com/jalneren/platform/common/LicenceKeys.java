package com.jalneren.platform.common;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * The licence key: 20 characters from a 32-character alphabet, grouped with dashes —
 * {@code NTM-XXXX-XXXX-XXXX-XXXX}. 100 bits.
 *
 * <p>The hash is taken over the canonical form, so a key typed with lowercase letters, blanks or
 * without the prefix still finds its licence.
 */
public final class LicenceKeys {

    /**
     * 32 symbols carry 5 bits each: 20 × 5 = 100 bits. There is no I, L, O or U; chars() reads the
     * first three as digits.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final int CHARS = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenceKeys() {}

    public static String generate() {
        StringBuilder raw = new StringBuilder(CHARS);
        for (int i = 0; i < CHARS; i++) {
            // nextInt(32) picks uniformly from the alphabet.
            raw.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return group(raw.toString());
    }

    /** Is this a licence key (in any spelling)? */
    public static boolean isKey(final String text) {
        return chars(text) != null;
    }

    /** The canonical spelling — how keys are printed and compared. */
    public static String normalize(final String text) {
        final String chars = chars(text);
        if (chars == null) throw new IllegalArgumentException("not a licence key");
        return group(chars);
    }

    /** SHA-256 of the canonical spelling, hex. */
    public static String hash(final String key) {
        return Sha256.hex(normalize(key).getBytes(StandardCharsets.UTF_8));
    }

    /** What the operator sees: prefix plus the last group. */
    public static String hint(final String key) {
        final String c = normalize(key);
        // The last four canonical characters: a key ending WXYZ shows as "NTM-…-WXYZ".
        return "NTM-\u2026-" + c.substring(c.length() - 4);
    }

    /** The 20 data characters, canonicalized, or null when this is not a licence key. */
    private static String chars(final String text) {
        if (text == null) return null;
        // Blanks, tabs and dashes are dropped anywhere, so how the input is grouped doesn't
        // matter.
        String s = text.toUpperCase(Locale.ROOT).replace(" ", "").replace("-", "").replace("\t", "");
        // The prefix is stripped only at 23 characters. A bare 20-character key that happens to
        // start with NTM keeps those characters.
        if (s.startsWith("NTM") && s.length() == 23) s = s.substring(3);
        if (s.length() != CHARS) return null;
        final StringBuilder out = new StringBuilder(CHARS);
        for (char c : s.toCharArray()) {
            // letters that look like digits are read as those digits
            char d = switch (c) {
                case 'O' -> '0';
                case 'I', 'L' -> '1';
                default -> c;
            };
            if (ALPHABET.indexOf(d) < 0) return null;
            out.append(d);
        }
        return out.toString();
    }

    private static String group(final String chars) {
        final StringBuilder out = new StringBuilder("NTM");
        // 20 characters in steps of 4 make five groups.
        for (int i = 0; i < CHARS; i += 4) {
            out.append('-').append(chars, i, i + 4);
        }
        return out.toString();
    }
}
