package com.valbevan.fusionreactor.toolkit.db;

/**
 * One step of reading a string forward: the text before a delimiter and the text after it.
 */
public class ReadForwardResult {
    private final String read;
    private final String remain;
    private final String delimiters;

    public ReadForwardResult(String read, String remain, String delimiters) {
        this.read = read;
        this.remain = remain;
        this.delimiters = delimiters;
    }

    /**
     * Splits at the earliest of the given delimiters, which is dropped; null when none occurs.
     */
    public static ReadForwardResult readForwardTill(String str, String... lookFor) {
        if (str == null) {
            return null;
        }
        int at = -1;
        String found = null;
        for (String delimiter : lookFor) {
            int i = str.indexOf(delimiter);
            // The earliest position wins; on a tie the delimiter listed first is kept, since only
            // a strictly smaller index replaces it.
            if (i >= 0 && (at < 0 || i < at)) {
                at = i;
                found = delimiter;
            }
        }
        if (found == null) {
            return null;
        }
        return new ReadForwardResult(str.substring(0, at), str.substring(at + found.length()), found);
    }

    /**
     * Reads on from the remaining text.
     */
    public ReadForwardResult readTill(String... lookFor) {
        // Null once the remaining text is null or holds none of the delimiters.
        return readForwardTill(remain, lookFor);
    }

    public String getRead() {
        return read;
    }

    public String getRemain() {
        return remain;
    }

    @Override
    public String toString() {
        // Rejoins the pieces, so a readForwardTill result gives back the text that was split.
        return read + delimiters + remain;
    }
}
