package com.valbevan.fusionreactor.sdk.log.converter;

import com.google.protobuf.Timestamp;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.sdk.log.converter.format.LogFmt;

import java.util.Map;

import logproto.Push;

import org.osgi.service.log.LogService;

/**
 * Internal utility class that converts {@link FusionReactorLogEntry} objects into Loki {@link Push.EntryAdapter}s.
 *
 */
public class LokiLogConverter {

    private final IConfiguration configuration;
    private final Map<String, String> customerLabels;
    private final String cloudGroup;

    /**
     * Customer labels and the cloud group are read once here, so later changes to the system
     * properties or configuration are not seen by this converter.
     */
    public LokiLogConverter(IConfiguration configuration, LogService logService) {
        this.configuration = configuration;
        customerLabels = ObservabilityUtils.parseCustomerLabels(System.getProperty("fr.observability.log.labels", ""),
                Integer.getInteger("fr.observability.log.labels.maximum", 8),
                System.getProperty("fr.observability.log.labels.separator.list", ","),
                System.getProperty("fr.observability.log.labels.separator.keyvalue", ":"),
                ObservabilityUtils.ObservabilityType.LOG, logService);

        cloudGroup = configuration.getStringValueOrDefault("cloud.group", null);
    }

    /**
     * Creates the Loki Stream labels for the given {@link FusionReactorLogEntry}, taking into account the Agent
     * configuration.
     *
     * @param entry the log entry to create labels for
     * @return a String representation of the labels, or null if filename, hostname or name is missing
     */
    public String createLabels(FusionReactorLogEntry entry) {
        String filename = entry.getFilename();
        String instanceName = configuration.getStringValueOrDefault("hostname", null);
        String job = configuration.getStringValueOrDefault("name", null);

        // Loki needs these three labels to identify a stream, so the entry gets no labels at all
        // when any of them is missing.
        if (filename == null || instanceName == null || job == null) {
            return null;
        }

        // service_name always comes first. Each later label is added with a leading comma, so the
        // opening brace must already hold one pair.
        StringBuilder sb = new StringBuilder("{service_name=\"" + job + "\"");
        addLabel(sb, "filename", filename);
        if (entry.isScraped()) {
            // Backslashes in Windows paths are doubled so they survive inside the quoted label
            // value. For example, C:\logs becomes C:\\logs.
            addLabel(sb, "filepath", entry.getFilepath().replace("\\", "\\\\"));
        }
        addLabel(sb, "instance", instanceName);
        addLabel(sb, "job", job);
        addLabel(sb, "app_name", entry.getApp());
        addLabel(sb, "fr_datatype", entry.getFrDataType().getLowerCaseName());
        addLabel(sb, "group", cloudGroup);
        // Custom labels are appended after the built-in ones. A custom key that repeats a built-in
        // name produces a duplicate label in the string.
        if (customerLabels != null) {
            for (Map.Entry<String, String> label : customerLabels.entrySet()) {
                addLabel(sb, label.getKey(), label.getValue());
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Converts a {@link FusionReactorLogEntry} into a Loki {@link Push.EntryAdapter}.
     *
     * @param entry the log entry to convert
     * @return the converted entry
     */
    public Push.EntryAdapter convertEntry(FusionReactorLogEntry entry) {
        Push.EntryAdapter.Builder entryBuilder = Push.EntryAdapter.newBuilder()
                .setTimestamp(getTimestamp(entry))
                .setLine(LogFmt.getFormattedLogLine(entry));
        if (entry.getStructuredMetadata() != null) {
            for (Map.Entry<String, String> metadata : entry.getStructuredMetadata()
                    .entrySet()) {
                String value = metadata.getValue();
                // Null or empty metadata values are skipped rather than sent as empty pairs.
                if (value == null || value.isEmpty()) {
                    continue;
                }
                entryBuilder.addStructuredMetadata(Push.LabelPairAdapter.newBuilder()
                        .setName(metadata.getKey())
                        .setValue(value));
            }
        }
        return entryBuilder.build();
    }

    /**
     * Gets the timestamp to use for the entry, falling back to the current time.
     *
     * @param entry The log entry to get the timestamp to use for Loki.
     * @return The Timestamp to use.
     */
    private static Timestamp getTimestamp(FusionReactorLogEntry entry) {
        // A missing timestamp falls back to the time of conversion, not the time the line was
        // written.
        long timestampMillis = entry.getTimestamp() != null ? entry.getTimestamp() : System.currentTimeMillis();

        // Epoch milliseconds are split into seconds and nanos. For example, 1700000000123 ms gives
        // 1700000000 s and 123000000 ns.
        return Timestamp.newBuilder()
                .setSeconds(timestampMillis / 1000)
                .setNanos((int) ((timestampMillis % 1000) * 1000000))
                .build();
    }

    /**
     * A null value drops the whole label, key included. The value is quoted but not escaped, so
     * quotes inside it pass through as they are.
     */
    private static void addLabel(StringBuilder sb, String key, String value) {
        if (value == null) {
            return;
        }
        sb.append(',').append(key).append('=').append('"').append(value).append('"');
    }
}
