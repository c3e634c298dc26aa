package com.jalneren.platform.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Amounts as {@code long} cents, from the parse to the print.
 *
 * <p>Accepted spellings: {@code 12}, {@code 12.50} and {@code 12,50}. More than two places after
 * the separator is refused, not cut.
 */
public final class Money {

    /** Price ceiling, in cents (100,000.00). */
    public static final long MAX_CENTS = 10_000_000L;

    /**
     * At most 7 integer digits: 9,999,999 × 100 still fits a long before the ceiling check. There
     * is no sign, so negative amounts never parse.
     */
    private static final Pattern AMOUNT = Pattern.compile("([0-9]{1,7})(?:[.,]([0-9]{1,2}))?");

    private Money() {}

    /**
     * The amount in cents. {@code €}, {@code EUR} and surrounding blanks are forgiven; anything
     * else is an IllegalArgumentException with a readable message.
     */
    public static long parse(final String text) {
        if (text == null) throw new IllegalArgumentException("no amount");
        String clean = text.replace("€", "").replace("EUR", "").trim();
        Matcher m = AMOUNT.matcher(clean);
        if (!m.matches()) {
            throw new IllegalArgumentException("\"" + text + "\" is not an amount. Write it like 12 or 12.50.");
        }
        long cents = Long.parseLong(m.group(1)) * 100;
        String fraction = m.group(2);
        if (fraction != null) {
            // One digit is tenths: "12,5" gives 1250. Two digits are taken as they are: "12.05"
            // gives 1205.
            cents += fraction.length() == 1 ? Long.parseLong(fraction) * 10 : Long.parseLong(fraction);
        }
        // 100000 is exactly MAX_CENTS and is accepted; 100000.01 is refused.
        if (cents > MAX_CENTS) {
            throw new IllegalArgumentException("\"" + text + "\" is more than " + format(MAX_CENTS) + ".");
        }
        return cents;
    }

    /** {@code cents} as {@code E.CC}, with a leading minus for negative amounts. */
    public static String format(final long cents) {
        long abs = Math.abs(cents);
        // The cents are padded to two digits: -5 gives "-0.05" and 1205 gives "12.05".
        return (cents < 0 ? "-" : "") + abs / 100 + "." + (abs % 100 < 10 ? "0" : "") + (abs % 100);
    }
}
