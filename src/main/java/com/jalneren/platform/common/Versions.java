package com.jalneren.platform.common;

import java.util.Comparator;
import java.util.regex.Pattern;

/** Versions of 1 to 4 dot-separated numbers, compared part by part; a missing part counts as 0. */
public final class Versions {

    private static final Pattern VERSION = Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}");

    /** Orders as {@link #compare} does, so 1.2 and 1.2.0 are equal. */
    public static final Comparator<String> ORDER = Versions::compare;

    private Versions() {}

    public static boolean isValid(String text) {
        return text != null && VERSION.matcher(text).matches();
    }

    /** Negative, zero or positive as {@code a} is older, the same or newer than {@code b}. */
    public static int compare(String a, String b) {
        if (!isValid(a) || !isValid(b)) {
            throw new IllegalArgumentException("not a version: " + (isValid(a) ? b : a));
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
