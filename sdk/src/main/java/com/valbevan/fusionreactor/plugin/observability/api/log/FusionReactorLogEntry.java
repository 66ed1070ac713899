package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * One log line for the SDK to ship: either a line of one of the agent's own log files (named by
 * filename, formatted by the SDK) or a line scraped from a file as it is.
 */
public class FusionReactorLogEntry {

    /**
     * Where a line came from, sent as the fr_datatype label.
     */
    public enum FrDataType {
        LOG,
        SCRAPED;

        public String getLowerCaseName() {
            // Gives "log" or "scraped", the same under any default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final String filename;
    private final String filepath;
    private final boolean scraped;
    private final String app;
    private final FrDataType frDataType;
    /**
     * The caller's map is stored itself, not a copy, so changes the caller makes later show
     * through.
     */
    private final Map<String, String> structuredMetadata;
    /**
     * Boxed so that null is possible; unboxing it without a null check throws.
     */
    private final Long timestamp;
    private final Level level;
    private final String text;
    private final String traceID;
    /**
     * Holding an entry keeps a reference to this Thread object.
     */
    private final Thread sourceThread;

    /**
     * @param timestamp epoch milliseconds, or null for the time of sending
     * @param level     null when the line has none
     */
    public FusionReactorLogEntry(String filename, String filepath, boolean scraped, String app, FrDataType frDataType,
            Map<String, String> structuredMetadata, Long timestamp, Level level, String text, String traceID,
            Thread sourceThread) {
        this.filename = filename;
        this.filepath = filepath;
        this.scraped = scraped;
        this.app = app;
        this.frDataType = frDataType;
        this.structuredMetadata = structuredMetadata;
        this.timestamp = timestamp;
        this.level = level;
        this.text = text;
        this.traceID = traceID;
        this.sourceThread = sourceThread;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public boolean isScraped() {
        return scraped;
    }

    public String getApp() {
        return app;
    }

    public FrDataType getFrDataType() {
        return frDataType;
    }

    public Map<String, String> getStructuredMetadata() {
        return structuredMetadata;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getTraceID() {
        return traceID;
    }

    public Thread getSourceThread() {
        return sourceThread;
    }
}
