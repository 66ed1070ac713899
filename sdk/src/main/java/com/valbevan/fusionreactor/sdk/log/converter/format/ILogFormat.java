package com.valbevan.fusionreactor.sdk.log.converter.format;

/**
 * This defines how a format should handle {@link FusionReactorLogEntry}
 *
 */
interface ILogFormat {

    /**
     * Process the log line
     *
     * @param text the text to process
     * @return text to write
     */
    String process(String text);

    /**
     * Contains if the level prefix should be added
     *
     * @return true prefix
     */
    boolean includeLevel();

    /**
     * The pattern used for matching files for this format
     *
     * @return the pattern
     */
    String pattern();

    /**
     * If the extras should be added to the log entry
     *
     * @return should we add
     */
    default boolean addExtras() {
        return true;
    }
}
