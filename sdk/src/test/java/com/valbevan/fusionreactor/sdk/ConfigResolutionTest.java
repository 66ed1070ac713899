package com.valbevan.fusionreactor.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.sdk.config.Config;
import com.valbevan.fusionreactor.sdk.config.LogConfig;
import com.valbevan.fusionreactor.sdk.exporter.ExporterConfig;

import io.opentelemetry.sdk.autoconfigure.spi.internal.DefaultConfigProperties;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/** The licence shipping config and properties, resolved into the OTel properties the SDK is built from. */
class ConfigResolutionTest {

    /**
     * A logger that answers every call with null, so resolution writes no log output.
     */
    private static final LogService LOG = SdkFixture.proxy(LogService.class, (m, a) -> null);
    /**
     * JUnit builds a new instance for each test, so each test gets its own helper. The per-signal
     * flags the tests read are set when Config.defaultOverrides is handed this helper.
     */
    private final LicenseStateHelper licence = new LicenseStateHelper(new SdkFixture.TestLicense());

    /** Resolves as autoconfigure does: supplier defaults, then the explicit properties, then the overrides. */
    private Map<String, String> resolve(SdkConfigResponse response, Map<String, String> explicit) {
        // The order matters. Explicit properties overwrite the supplier defaults, and the
        // overrides see both through createFromMap and then overwrite them too. This is why a
        // licence NONE beats an explicitly set endpoint.
        Map<String, String> props = new HashMap<>(Config.defaultOverridableConfig(response, LOG));
        props.putAll(explicit);
        props.putAll(Config.defaultOverrides(DefaultConfigProperties.createFromMap(props), response, licence, LOG));
        return props;
    }

    /**
     * Builds one signal's licence config; its other fields keep their defaults.
     */
    private static SdkConfigResponse.Config signal(SdkConfigResponse.DestinationType destination, String endpoint) {
        SdkConfigResponse.Config config = new SdkConfigResponse.Config();
        config.destinationType = destination;
        config.endpoint = endpoint;
        return config;
    }

    @Test
    void withoutSettingsEverySignalGoesToTheVendor() {
        String cloud = SdkFixture.RECEIVER.getEndpoint();
        // A null response means there is no licence shipping config at all.
        Map<String, String> p = resolve(null, Map.of());
        assertEquals("true", p.get("fr.observability.trace.exporter.forced"));
        assertEquals(cloud + "/v1/traces", p.get("otel.exporter.otlp.traces.endpoint"));
        assertEquals(cloud + "/fragentremotewrite/v1/otlp", p.get("otel.exporter.otlp.metrics.endpoint"));
        assertEquals("gzip", p.get("otel.exporter.otlp.metrics.compression"));
        assertEquals(cloud + "/logs/v1/", p.get("otel.exporter.otlp.logs.endpoint"));
        assertEquals("snappy", p.get("fr.logs.compression"));
        assertEquals("none", p.get("otel.traces.exporter"));
        assertEquals("none", p.get("otel.logs.exporter"));
        assertTrue(licence.metricsEnabled() && licence.logsEnabled() && licence.tracesEnabled());
    }

    @Test
    void licenceNoneWinsOverAnExplicitEndpoint() {
        SdkConfigResponse response = new SdkConfigResponse();
        response.metrics = signal(SdkConfigResponse.DestinationType.NONE, null);
        // The endpoint is on the vendor host, yet the licence's NONE still disables metrics.
        // Traces are absent from the response, so they stay enabled.
        Map<String, String> p = resolve(response, Map.of("otel.exporter.otlp.metrics.endpoint", "https://api.fusionreactor.io/x"));
        assertEquals("true", p.get("otel.sdk.metrics.disabled"));
        assertFalse(licence.metricsEnabled());
        assertTrue(licence.tracesEnabled());
    }

    @Test
    void anExplicitEndpointChoosesVendorOrCustomByItsHost() {
        // Traces name a non-vendor host, so no forced flag is set for them. Metrics name a vendor
        // subdomain, which counts as the vendor and sets the flag. Both endpoints are kept exactly
        // as given.
        Map<String, String> p = resolve(null, Map.of(
                "otel.exporter.otlp.traces.endpoint", "http://collector:4318/v1/traces",
                "otel.exporter.otlp.metrics.endpoint", "https://eu.fusionreactor.io/metrics"));
        assertNull(p.get("fr.observability.trace.exporter.forced"));
        assertEquals("http://collector:4318/v1/traces", p.get("otel.exporter.otlp.traces.endpoint"));
        assertEquals("true", p.get("fr.observability.metric.exporter.forced"));
        assertEquals("https://eu.fusionreactor.io/metrics", p.get("otel.exporter.otlp.metrics.endpoint"));
    }

    @Test
    void aLicenceLokiDestinationShipsLogsThroughTheVendorExporter() {
        SdkConfigResponse response = new SdkConfigResponse();
        response.logs = signal(SdkConfigResponse.DestinationType.CUSTOM, "https://logs.example.com/loki/api/v1/push");
        response.logs.dataFormat = SdkConfigResponse.DataFormat.LOKI;
        response.logs.compression = SdkConfigResponse.Compression.GZIP;
        // Headers are key=value with percent-encoding, so "tenant%201" arrives as "tenant 1".
        response.logs.headers = "X-Scope-OrgID=tenant%201";
        Map<String, String> p = resolve(response, Map.of());
        assertEquals("true", p.get(LogConfig.USE_FR_LOGS_EXPORTER_KEY));
        // Endpoint, compression and headers are read back from the resolved properties alone.
        ExporterConfig exporter = LogConfig.getFusionReactorLogsExporterConfig(DefaultConfigProperties.createFromMap(p), () -> "", () -> false);
        assertEquals("https://logs.example.com/loki/api/v1/push", exporter.getEndpoint());
        assertEquals(ITelemetryShipper.Compression.GZIP, exporter.getCompression());
        assertEquals(Map.of("X-Scope-OrgID", "tenant 1"), exporter.getConstantHeaders());
    }
}
