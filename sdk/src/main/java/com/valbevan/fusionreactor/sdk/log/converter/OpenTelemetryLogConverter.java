/*
 * Turns a FusionReactorLogEntry into an OpenTelemetry LogRecordBuilder: convert derives the
 * severity from the java.util.logging level, takes the body from LogFmt.getFormattedLogLine, sets
 * the millisecond timestamp when present, then addAttributes attaches the attributes. The
 * constructor parses the customer labels from system properties once into a fixed Attributes set
 * and reads the cloud group once, while hostname and job name are read from the configuration
 * again on every conversion. convert only builds the record; emitting it is left to the caller.
 * Customer attributes and structured metadata are set after the built-in attributes, so a clashing
 * key is written last.
 */
package com.valbevan.fusionreactor.sdk.log.converter;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.log.converter.format.LogFmt;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.logs.Logger;
import io.opentelemetry.api.logs.Severity;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.osgi.service.log.LogService;

/**
 * Internal utility class that converts {@link FusionReactorLogEntry} objects into OpenTelemetry {@link LogRecordBuilder}s.
 *
 */
public class OpenTelemetryLogConverter {

    /**
     * Use the same key names as the Loki converter's labels (filename, filepath, fr_datatype).
     */
    private static final AttributeKey<String> FILENAME_KEY = AttributeKey.stringKey("filename");
    private static final AttributeKey<String> FILEPATH_KEY = AttributeKey.stringKey("filepath");
    private static final AttributeKey<String> FR_DATATYPE_KEY = AttributeKey.stringKey("fr_datatype");

    private final IConfiguration configuration;
    private final Attributes customerAttributes;
    private final String cloudGroup;

    public OpenTelemetryLogConverter(IConfiguration configuration, LogService logService) {
        this.configuration = configuration;
        // Defaults: no labels, at most 8, "," between labels and ":" between key and value. The
        // properties are read only here, so later changes to them are not seen by this instance.
        Map<String, String> custom = ObservabilityUtils.parseCustomerLabels(
                System.getProperty("fr.observability.log.labels", ""),
                Integer.getInteger("fr.observability.log.labels.maximum", 8),
                System.getProperty("fr.observability.log.labels.separator.list", ","),
                System.getProperty("fr.observability.log.labels.separator.keyvalue", ":"),
                ObservabilityUtils.ObservabilityType.LOG,
                logService
        );
        // A null result leaves customerAttributes null, and addAttributes then skips
        // setAllAttributes.
        if (custom != null) {
            AttributesBuilder ab = Attributes.builder();
            for (Map.Entry<String, String> l : custom.entrySet()) {
                ab.put(l.getKey(), l.getValue());
            }
            this.customerAttributes = ab.build();
        } else {
            this.customerAttributes = null;
        }
        cloudGroup = configuration.getStringValueOrDefault("cloud.group", null);
    }

    /**
     * Converts a {@link FusionReactorLogEntry} to a {@link LogRecordBuilder OpenTelemetry LogRecordBuilder}.
     *
     * @param otelLogger the OpenTelemetry logger instance to build the log record
     * @param entry      the FusionReactor log entry to convert to an OpenTelemetry LogRecordBuilder
     * @return the OpenTelemetry LogRecordBuilder
     */
    public LogRecordBuilder convert(final Logger otelLogger, final FusionReactorLogEntry entry) {
        // The same Severity supplies both the number and the text through name(), so a null level
        // gives the text "UNDEFINED_SEVERITY_NUMBER".
        final Severity severity = convertLevel(entry.getLevel());
        final LogRecordBuilder lrb = otelLogger.logRecordBuilder()
                .setSeverity(severity)
                .setSeverityText(severity.name())
                .setBody(LogFmt.getFormattedLogLine(entry));
        // Without an entry timestamp, no timestamp is set on the builder here.
        if (entry.getTimestamp() != null) {
            lrb.setTimestamp(entry.getTimestamp(), TimeUnit.MILLISECONDS);
        }
        addAttributes(lrb, entry);
        return lrb;
    }

    /**
     * Converts from the Java {@link Level} to the OpenTelemetry {@link Severity} by classifying the level.
     *
     * @param javaLevel The java level
     * @return The corresponding OpenTelemetry {@link Severity}
     */
    private Severity convertLevel(Level javaLevel) {
        if (javaLevel == null) {
            return Severity.UNDEFINED_SEVERITY_NUMBER;
        }
        // Classified against the standard thresholds SEVERE 1000, WARNING 900, INFO 800 and CONFIG
        // 700. For example, a custom level of 950 gives WARN, CONFIG gives DEBUG, and FINE (500)
        // gives TRACE.
        int levelValue = javaLevel.intValue();
        if (levelValue >= Level.SEVERE.intValue()) {
            return Severity.ERROR;
        } else if (levelValue >= Level.WARNING.intValue()) {
            return Severity.WARN;
        } else if (levelValue >= Level.INFO.intValue()) {
            return Severity.INFO;
        } else if (levelValue >= Level.CONFIG.intValue()) {
            return Severity.DEBUG;
        }
        return Severity.TRACE;
    }

    /**
     * Adds Log Record attributes to the Log Record Builder.
     *
     * @param logRecordBuilder the Log Record to build
     * @param entry            the FusionReactor log entry to add attributes for
     */
    private void addAttributes(LogRecordBuilder logRecordBuilder, FusionReactorLogEntry entry) {
        String filename = entry.getFilename();
        // Each attribute is added only when its value is non-null, so missing configuration drops
        // that attribute rather than the record.
        String instanceName = configuration.getStringValueOrDefault("hostname", null);
        String job = configuration.getStringValueOrDefault("name", null);
        if (filename != null) {
            logRecordBuilder.setAttribute(FILENAME_KEY, filename);
        }
        // Backslashes are doubled, so C:\logs\a.log is written as C:\\logs\\a.log. This applies
        // only to scraped entries that have a path.
        if (entry.isScraped() && entry.getFilepath() != null) {
            logRecordBuilder.setAttribute(FILEPATH_KEY, entry.getFilepath().replace("\\", "\\\\"));
        }
        if (instanceName != null) {
            logRecordBuilder.setAttribute(AttributeConstants.INSTANCE_KEY, instanceName);
        }
        if (job != null) {
            logRecordBuilder.setAttribute(AttributeConstants.JOB_KEY, job);
        }
        String app = entry.getApp();
        if (app != null) {
            logRecordBuilder.setAttribute(AttributeConstants.APP_NAME_KEY, app);
        }

        if (entry.getFrDataType() != null) {
            logRecordBuilder.setAttribute(FR_DATATYPE_KEY, entry.getFrDataType().name().toLowerCase());
        }
        if (cloudGroup != null) {
            logRecordBuilder.setAttribute(AttributeConstants.CLOUD_GROUP_KEY, cloudGroup);
        }
        if (customerAttributes != null) {
            logRecordBuilder.setAllAttributes(customerAttributes);
        }
        // Null or empty metadata values are skipped. Each remaining key becomes a string
        // attribute.
        if (entry.getStructuredMetadata() != null) {
            for (Map.Entry<String, String> metadata : entry.getStructuredMetadata()
                    .entrySet()) {
                String value = metadata.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                logRecordBuilder.setAttribute(metadata.getKey(), value);
            }
        }
    }
}
