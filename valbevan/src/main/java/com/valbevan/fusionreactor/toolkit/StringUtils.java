package com.valbevan.fusionreactor.toolkit;

/**
 * String helpers that do not throw on short or null input.
 */
public class StringUtils {

    /**
     * Like {@link String#substring(int, int)}, with both ends clamped to the string; null stays
     * null. For example ("abc", 1, 10) gives "bc".
     */
    public static String substringSafe(String s, int begin, int end) {
        if (s == null) {
            return null;
        }
        int from = Math.max(0, Math.min(begin, s.length()));
        // The end is clamped to at least the start, so ("abc", 2, 1) gives "" instead of throwing.
        return s.substring(from, Math.max(from, Math.min(end, s.length())));
    }
}
