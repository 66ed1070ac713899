package com.valbevan.fusionreactor.sdk.log.converter.format;

/**
 * The base of the log formats: holds the filename pattern and writes logfmt values.
 */
abstract class ALogFormat implements ILogFormat {

    private final String pattern;

    ALogFormat(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String pattern() {
        return pattern;
    }

    /**
     * Writes a value for key=value: as it is, or quoted with its backslashes, quotes and line
     * breaks escaped when it holds a space, '=', '"' or a line break, so the line still splits
     * into its pairs.
     */
    protected String processValue(String value) {
        // Only these characters force quoting; anything else, including '\\' on its own, is
        // written bare.
        if (value.chars().noneMatch(c -> c == ' ' || c == '=' || c == '"' || c == '\n' || c == '\r' || c == '\t')) {
            return value;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled, for example a"b becomes "a\"b". A tab forces quoting but stays a raw tab
        // inside the quotes.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }
}
