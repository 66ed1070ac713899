package com.valbevan.fusionreactor.sdk.log.converter.format;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the formatter for logs.
 * <p>
 * Convert the files into LOGFMT types.
 *
 */
public class LogFmt {

    /**
     * Cache of format by filename, filled from every thread that formats entries. Filenames that
     * match no format are not cached and are scanned on every call.
     */
    private final static Map<String, ILogFormat> FORMAT_CACHE = new ConcurrentHashMap<>();

    /**
     * Order matters: the first pattern found anywhere in the filename wins. For example,
     * crashprotection is anchored so that crashprotection-json does not take it.
     */
    private static final List<ILogFormat> LOG_FORMATS = new LinkedList<>();

    static {
        LOG_FORMATS.add(LogFormats.CLOUD_STATE);
        LOG_FORMATS.add(LogFormats.DATAPACK_TRANSPORT);
        LOG_FORMATS.add(LogFormats.DBPOOLSTATS);
        LOG_FORMATS.add(LogFormats.HITCOUNTSTATS);
        LOG_FORMATS.add(LogFormats.REALTIMESTATS);
        LOG_FORMATS.add(LogFormats.CLASSES);
        LOG_FORMATS.add(LogFormats.CRASH_PROTECTION);
        LOG_FORMATS.add(LogFormats.CRASH_PROTECTION_JSON);
        LOG_FORMATS.add(LogFormats.HEARTBEAT);
        LOG_FORMATS.add(LogFormats.HTTP);
        LOG_FORMATS.add(LogFormats.JDBC);
        LOG_FORMATS.add(LogFormats.NOTIFICATION);
        LOG_FORMATS.add(LogFormats.REQUEST);
        LOG_FORMATS.add(LogFormats.RESOURCE);
        LOG_FORMATS.add(LogFormats.THREAD_STATE);
        LOG_FORMATS.add(LogFormats.GC);
        LOG_FORMATS.add(LogFormats.POOL);
        LOG_FORMATS.add(LogFormats.MEMORYSUMMARY);
        LOG_FORMATS.add(LogFormats.RAW);
    }

    /**
     * Converts a {@link FusionReactorLogEntry} into a properly formatted message.
     * <p>
     * If the entry is a scraped log, the text from the file is sent as is with extras added. If the entry is not scraped
     * then the formatting needs to be done.
     * <p>
     * If there is an issue formatting it then just return the text from the file.
     *
     * @param entry message to format.
     * @return the formatted message to send
     */
    public static String getFormattedLogLine(final FusionReactorLogEntry entry) {
        // Scraped lines pass through unformatted, with only the extras appended.
        if (entry.isScraped()) {
            StringBuilder sb = new StringBuilder(entry.getText());
            addExtras(sb, entry);
            return sb.toString();
        }

        try {
            StringBuilder message = new StringBuilder();

            ILogFormat format = getFormat(entry.getFilename());

            if (format.includeLevel()) {
                message
                        .append("level=").append(entry.getLevel() != null ? entry.getLevel()
                                .getName() : "INFO")
                        .append(" ");
            }
            message.append(format.process(entry.getText()));
            if (format.addExtras()) {
                addExtras(message, entry);
            }

            return message.toString();
        } catch (Throwable ignored) {
            // just return raw line
            StringBuilder message = new StringBuilder(entry.getText());
            addExtras(message, entry);
            return message.toString();
        }
    }


    /**
     * Adds values that are not part of the log line onto the end of the message. This will not add the values that are
     * known for the file.
     *
     * @param sb    the message to add extras to
     * @param entry the entry that contains values to add
     */
    private static void addExtras(StringBuilder sb, FusionReactorLogEntry entry) {
        // Request lines already carry traceID as a field, so it is not appended a second time.
        if (!"request".equals(entry.getFilename())) {
            String traceID = entry.getTraceID();
            if (traceID != null && !traceID.isEmpty()) {
                sb.append(" traceID=").append(traceID);
            }
        }

        Thread sourceThread = entry.getSourceThread();

        if (sourceThread != null) {
            sb.append(" threadID=").append(sourceThread.getId());
        }
    }

    private static ILogFormat getFormat(String filename) {
        ILogFormat cached = FORMAT_CACHE.get(filename);

        if (cached != null) {
            return cached;
        }

        for (ILogFormat logFormat : LOG_FORMATS) {
            // Each pattern is recompiled on every uncached lookup.
            Pattern pattern = Pattern.compile(logFormat.pattern());
            Matcher matcher = pattern.matcher(filename);
            if (matcher.find()) {
                FORMAT_CACHE.put(filename, logFormat);
                return logFormat;
            }
        }

        // if we cannot find a format then add message
        return new DelimitedLogFormat(null, new String[]{"message"}, null);
    }

}
