package com.valbevan.fusionreactor.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valbevan.fusionreactor.osgi.configuration.PropertiesConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.sdk.log.OtelLogsExporterWrapper;
import com.valbevan.fusionreactor.sdk.trace.exporter.OtelSpanExporterWrapper;

import io.opentelemetry.sdk.autoconfigure.spi.internal.DefaultConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.testing.exporter.InMemoryLogRecordExporter;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The OTLP wrappers report the settings their OTel exporter was built from. */
class OtelWrappersTest {

    @Test
    void wrappersReportTheirOtlpSettings() {
        // Only the shared protocol key and the per-signal keys are set. The traces wrapper reports
        // the shared protocol.
        ConfigProperties props = DefaultConfigProperties.createFromMap(Map.of(
                "otel.exporter.otlp.protocol", "http/protobuf",
                "otel.exporter.otlp.traces.endpoint", "http://collector:4318/v1/traces",
                "otel.exporter.otlp.logs.endpoint", "http://collector:4318/v1/logs",
                "otel.exporter.otlp.logs.compression", "gzip",
                "otel.blrp.schedule.delay", "5s"));
        // The last argument answers false, and the wrapper reports DISABLED_LICENSE; the logs
        // wrapper below gets true.
        ITelemetryShipper traces = new OtelSpanExporterWrapper(InMemorySpanExporter.create(), props, () -> false);
        assertEquals("http://collector:4318/v1/traces", traces.getEndpoint());
        assertEquals("http/protobuf", traces.getExporterProtocol());
        assertEquals(ITelemetryShipper.EnabledState.DISABLED_LICENSE, traces.getEnabledState());
        ITelemetryShipper logs = new OtelLogsExporterWrapper(InMemoryLogRecordExporter.create(),
                new PropertiesConfiguration(new Properties()), null, props, () -> true);
        assertEquals("http://collector:4318/v1/logs", logs.getEndpoint());
        assertEquals("gzip", logs.getCompression());
        // The batch log processor's schedule delay becomes the ship rate in milliseconds: "5s" is
        // 5000.
        assertEquals(5000, logs.getShipRate());
    }
}
