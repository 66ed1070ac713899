package com.valbevan.fusionreactor.sdk.log.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.osgi.configuration.PropertiesConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry.FrDataType;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;
import com.valbevan.fusionreactor.sdk.log.FusionReactorLogsExporter;
import com.valbevan.fusionreactor.sdk.log.converter.format.LogFmt;
import com.valbevan.fusionreactor.stubs.cloud.CloudIngestReceiver;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.testing.exporter.InMemoryLogRecordExporter;
import io.opentelemetry.sdk.testing.logs.TestLogRecordData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import logproto.Push;

import org.junit.jupiter.api.Test;

class LogConvertersTest {

    /**
     * The entries carry this thread, and every expected line ends with its id.
     */
    private static final Thread THREAD = Thread.currentThread();

    private static FusionReactorLogEntry entry(String filename, boolean scraped, String text, Level level, String traceId) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("txn", "T1");
        // An empty value, which the converters leave out.
        metadata.put("empty", "");
        // The Windows path tests backslash escaping. 1700000000123 ms is 1700000000 s plus
        // 123000000 ns.
        return new FusionReactorLogEntry(filename, "C:\\logs\\" + filename + ".log", scraped, "shop-app",
                scraped ? FrDataType.SCRAPED : FrDataType.LOG, metadata, 1700000000123L, level, text, traceId, THREAD);
    }

    /**
     * Without a hostname there is no instance label, and createLabels gives null.
     */
    private static PropertiesConfiguration config(boolean withHost) {
        Properties p = new Properties();
        p.setProperty("name", "shop");
        p.setProperty("cloud.group", "eu");
        if (withHost) {
            p.setProperty("hostname", "host-1");
        }
        return new PropertiesConfiguration(p);
    }

    @Test
    void logLinesFollowTheFormatOfTheirFile() {
        // Every formatted line ends with this thread suffix.
        String thread = " threadID=" + THREAD.getId();
        // The gc-young text is split into the file's fields, and a quoted value stays one field.
        // The trace id is appended because the line has no traceID field of its own.
        assertEquals("level=WARNING captureTime=2024-01-01T10:00:00 name=\"G1 Young\" countDelta=3 collectionTimeDelta=12 traceID=abc" + thread,
                LogFmt.getFormattedLogLine(entry("gc-young", false, "2024-01-01T10:00:00 a b \"G1 Young\" 3 12", Level.WARNING, "abc")));
        // a request line carries its trace id as a field, so it is not added again
        assertEquals("level=INFO message=\"t a b x\"" + thread, LogFmt.getFormattedLogLine(entry("request", false, "t a b x", null, "abc")));
        // Stdout text stays raw, with no level.
        assertEquals("Started in 3s" + thread, LogFmt.getFormattedLogLine(entry("stdout", false, "Started in 3s", Level.INFO, null)));
        // too few values for the file's fields, or an unknown file: the whole text is the message
        assertEquals("level=INFO message=x" + thread, LogFmt.getFormattedLogLine(entry("classes", false, "x", null, null)));
        assertEquals("level=INFO message=\"hello world\"" + thread, LogFmt.getFormattedLogLine(entry("custom", false, "hello world", null, null)));
        // Scraped text stays raw, and only the trace id is appended.
        assertEquals("raw line traceID=abc" + thread, LogFmt.getFormattedLogLine(entry("app", true, "raw line", null, "abc")));
    }

    @Test
    void lokiStreamsCarryTheAgentAndUserLabels() {
        // "team:web" becomes a label, while "broken" has no colon and adds none.
        System.setProperty("fr.observability.log.labels", "team:web,broken");
        try {
            LokiLogConverter converter = new LokiLogConverter(config(true), null);
            // Label order is fixed, and backslashes in the path are doubled.
            assertEquals("{service_name=\"shop\",filename=\"app\",filepath=\"C:\\\\logs\\\\app.log\",instance=\"host-1\",job=\"shop\","
                    + "app_name=\"shop-app\",fr_datatype=\"scraped\",group=\"eu\",team=\"web\"}",
                    converter.createLabels(entry("app", true, "x", null, null)));
            Push.EntryAdapter line = converter.convertEntry(entry("app", true, "x", null, null));
            assertEquals(1700000000L, line.getTimestamp().getSeconds());
            assertEquals(123000000, line.getTimestamp().getNanos());
            // Of the two metadata entries, only one becomes structured metadata.
            assertEquals(1, line.getStructuredMetadataCount());
            // without an instance name the entry has no stream
            assertNull(new LokiLogConverter(config(false), null).createLabels(entry("app", true, "x", null, null)));
        } finally {
            System.clearProperty("fr.observability.log.labels");
        }
    }

    @Test
    void otelRecordAttributesBecomeValidLokiLabels() throws Exception {
        Scheduler scheduler = new Scheduler(1);
        try (CloudIngestReceiver receiver = new CloudIngestReceiver(0)) {
            FusionReactorLogsExporter exporter = new FusionReactorLogsExporter(null, config(true), new HttpFetcherService(), scheduler,
                    ExporterConfig.builder().setEndpoint(receiver.getEndpoint() + "/logs/v1/").setExportInterval(100).build(), "shop", () -> true);
            exporter.export(List.of(TestLogRecordData.builder().setBody("saved report")
                    .setAttributes(Attributes.of(AttributeKey.stringKey("file.path"), "C:\\reports\\q1.txt",
                            AttributeKey.stringKey("report.title"), "Sales \"Q1\"")).build()));
            // This polls for up to 50 × 100 ms = 5 s for the scheduled export to arrive.
            for (int i = 0; i < 50 && receiver.getReceived().isEmpty(); i++) {
                Thread.sleep(100);
            }
            exporter.shutdown();
            // Dots in attribute keys become underscores, and quotes and backslashes in values are
            // escaped.
            assertEquals("{service_name=\"shop\",file_path=\"C:\\\\reports\\\\q1.txt\",report_title=\"Sales \\\"Q1\\\"\"}",
                    ((Push.PushRequest) receiver.getReceived().get(0)).getStreams(0).getLabels());
        } finally {
            scheduler.shutdown();
        }
    }

    @Test
    void otelRecordsCarrySeverityBodyAndAttributes() {
        InMemoryLogRecordExporter exporter = InMemoryLogRecordExporter.create();
        // SimpleLogRecordProcessor exports on emit, so the record can be read right away.
        SdkLoggerProvider provider = SdkLoggerProvider.builder().addLogRecordProcessor(SimpleLogRecordProcessor.create(exporter)).build();
        new OpenTelemetryLogConverter(config(true), null)
                .convert(provider.get("x"), entry("stdout", false, "disk low", Level.WARNING, null)).emit();
        LogRecordData record = exporter.getFinishedLogRecordItems().get(0);
        assertEquals(Severity.WARN, record.getSeverity());
        assertEquals("disk low threadID=" + THREAD.getId(), record.getBodyValue().asString());
        // 1700000000123 ms × 1,000,000 = 1700000000123000000 ns.
        assertEquals(1700000000123000000L, record.getTimestampEpochNanos());
        assertEquals("host-1", record.getAttributes().get(AttributeKey.stringKey("instance")));
        assertEquals("log", record.getAttributes().get(AttributeKey.stringKey("fr_datatype")));
        assertEquals("T1", record.getAttributes().get(AttributeKey.stringKey("txn")));
        // The empty metadata value gives no attribute.
        assertNull(record.getAttributes().get(AttributeKey.stringKey("empty")));
    }
}
