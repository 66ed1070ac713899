package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.toolkit.StringUtils;

/**
 * Helpers for the JDBC tracking code.
 */
public class Wrapper {

    /**
     * See {@link StringUtils#substringSafe(String, int, int)}.
     */
    public static String substringSafe(String s, int begin, int end) {
        // Passes the arguments on unchanged; the bounds rules are those of StringUtils.
        return StringUtils.substringSafe(s, begin, end);
    }
}
