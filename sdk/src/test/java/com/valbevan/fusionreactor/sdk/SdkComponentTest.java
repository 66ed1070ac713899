package com.valbevan.fusionreactor.sdk;

import static com.valbevan.fusionreactor.sdk.SdkFixture.awaitReceived;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.stubs.cloud.RefusingLicense;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import logproto.Push;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

class SdkComponentTest {

    /**
     * Walks resource, then scope, then span, looking for a span by name.
     */
    private static boolean hasSpan(ExportTraceServiceRequest r, String name) {
        return r.getResourceSpansList().stream().flatMap(rs -> rs.getScopeSpansList().stream())
                .flatMap(ss -> ss.getSpansList().stream()).anyMatch(s -> s.getName().equals(name));
    }

    /**
     * Walks resource, then scope, then metric, looking for a metric by name.
     */
    private static boolean hasMetric(ExportMetricsServiceRequest r, String name) {
        return r.getResourceMetricsList().stream().flatMap(rm -> rm.getScopeMetricsList().stream())
                .flatMap(sm -> sm.getMetricsList().stream()).anyMatch(m -> m.getName().equals(name));
    }

    /**
     * The fixture removes a service when it is unregistered, so this is the set that is live now.
     */
    private static List<ITelemetryShipper> shippers(SdkFixture f) {
        return f.registered.stream().filter(ITelemetryShipper.class::isInstance).map(ITelemetryShipper.class::cast)
                .collect(Collectors.toList());
    }

    @Test
    void activatesBehindTheRefusingLicenceAndAnswers() throws Throwable {
        // The refusing licence still lets the component activate and hand out working OTel
        // objects, with every signal off.
        try (SdkFixture f = new SdkFixture(new RefusingLicense()).activate()) {
            SdkComponent sdk = f.sdk;
            assertTrue(sdk.getOTelSdk() instanceof OpenTelemetrySdk);
            assertNotNull(sdk.getOTelTracer());
            assertNotNull(sdk.getInternalTracer());
            assertNotNull(sdk.getOtelMeter());
            assertNotNull(sdk.getOTelLogger());
            assertTrue(sdk.getPropagator().fields().contains("traceparent"));
            assertFalse(sdk.metricsEnabled() || sdk.logsEnabled() || sdk.tracesEnabled());
            Map<String, String> resource = sdk.getResourceMap();
            assertEquals("shop", resource.get("service.name"));
            assertEquals("host-1", resource.get("instance"));
            // This tracks the OTel SDK on the test classpath and must change along with it.
            assertEquals("1.59.0", resource.get("telemetry.sdk.version"));
            // one shipper a signal, each towards the cloud endpoint and held back by the licence
            List<ITelemetryShipper> shippers = shippers(f);
            // Three shippers, one each for traces, metrics and logs.
            assertEquals(3, shippers.size());
            for (ITelemetryShipper shipper : shippers) {
                assertEquals(ITelemetryShipper.EnabledState.DISABLED_LICENSE, shipper.getEnabledState());
                assertTrue(shipper.getEndpoint().startsWith(SdkFixture.RECEIVER.getEndpoint()), shipper.getEndpoint());
            }
        }
    }

    @Test
    void metricsShipOnlyWhenLicensed() throws Throwable {
        try (SdkFixture f = new SdkFixture(new RefusingLicense()).activate()) {
            f.sdk.getOtelMeter().counterBuilder("unlicensed.count").build().add(3);
            f.flush();
            // An absence cannot be awaited, so the test gives the export a second before looking.
            // The receiver is shared, so "unlicensed.count" must be a name no other test sends.
            Thread.sleep(1000);
            assertNull(awaitReceived(ExportMetricsServiceRequest.class, r -> hasMetric(r, "unlicensed.count")));
        }
        // A second, licensed fixture; the first was deactivated when its try block closed.
        try (SdkFixture f = new SdkFixture(new SdkFixture.TestLicense()).activate()) {
            assertTrue(f.sdk.metricsEnabled());
            f.sdk.getOtelMeter().counterBuilder("licensed.count").build().add(3);
            f.flush();
            assertNotNull(awaitReceived(ExportMetricsServiceRequest.class, r -> hasMetric(r, "licensed.count")));
        }
    }

    @Test
    void spanReachesTheIngestEndpoint() throws Throwable {
        try (SdkFixture f = new SdkFixture(new SdkFixture.TestLicense()).activate()) {
            f.sdk.getOTelTracer().spanBuilder("checkout").startSpan().end();
            f.flush();
            assertNotNull(awaitReceived(ExportTraceServiceRequest.class, r -> hasSpan(r, "checkout")));
        }
    }

    @Test
    void fusionReactorLogsArriveAsLokiPush() throws Throwable {
        try (SdkFixture f = new SdkFixture(new SdkFixture.TestLicense()).activate()) {
            f.sdk.exportFusionReactorLogs(List.of(new FusionReactorLogEntry("stdout", null, false, "shop-app",
                    FusionReactorLogEntry.FrDataType.LOG, null, 1700000000123L, Level.INFO, "order 42 placed", null, null)));
            // The match is on the line text because the shared receiver holds messages from every
            // test.
            Push.PushRequest push = awaitReceived(Push.PushRequest.class, r -> r.getStreamsCount() > 0
                    && r.getStreams(0).getEntries(0).getLine().equals("order 42 placed"));
            assertNotNull(push);
            // service_name and job come from the "name" config and instance from "hostname".
            // app_name comes from the entry itself.
            assertEquals("{service_name=\"shop\",filename=\"stdout\",instance=\"host-1\",job=\"shop\",app_name=\"shop-app\",fr_datatype=\"log\"}",
                    push.getStreams(0).getLabels());
            // The seconds part of 1700000000123 ms is 1700000000.
            assertEquals(1700000000L, push.getStreams(0).getEntries(0).getTimestamp().getSeconds());
        }
    }

    @Test
    void changedSampleRatioAppliesAndSurvivesARestart() throws Throwable {
        try (SdkFixture f = new SdkFixture(new SdkFixture.TestLicense())) {
            // Set before activation, so the sampler starts at ratio 0 instead of the fixture's 1.
            f.config.setProperty("observability.trace.sampling.ratio", "0");
            f.activate();
            assertFalse(sampled(f.sdk.getOTelTracer().spanBuilder("a").startSpan()));
            f.sdk.changeTraceSampleRatio(1);
            assertTrue(sampled(f.sdk.getOTelTracer().spanBuilder("b").startSpan()));
            // After a new session the changed ratio of 1 still applies, not the configured 0.
            f.sdk.newSessionReceived("session-2", "client-2");
            assertTrue(sampled(f.sdk.getOTelTracer().spanBuilder("c").startSpan()));
        }
    }

    /**
     * Ends the span so none is left open; the sampled flag was fixed when the span started.
     */
    private static boolean sampled(Span span) {
        span.end();
        return span.getSpanContext().isSampled();
    }

    @Test
    void sdkConfigEventRebuildsWithTheNewConfig() throws Throwable {
        try (SdkFixture f = new SdkFixture(new SdkFixture.TestLicense())) {
            // the licence's shipping config at start: no metrics
            f.config.setProperty("observability.sdk.shipping.config.json", "{\"metrics\":{\"destinationType\":\"NONE\"}}");
            f.activate();
            assertTrue(f.sdk.tracesEnabled());
            assertFalse(f.sdk.metricsEnabled());
            OpenTelemetry before = f.sdk.getOTelSdk();
            SdkConfigResponse config = new SdkConfigResponse();
            config.traces = new SdkConfigResponse.Config();
            config.traces.destinationType = SdkConfigResponse.DestinationType.NONE;
            // Logs share the traces Config object, so both are NONE. Metrics are absent from the
            // new response, so they come back on instead of keeping the earlier NONE.
            config.logs = config.traces;
            f.sdk.handleEvent(new Event("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkConfigEvent",
                    Map.of("observability.api.config.SdkConfigResponse", config)));
            // The event builds a new OpenTelemetry instance rather than changing the old one.
            assertNotSame(before, f.sdk.getOTelSdk());
            assertFalse(f.sdk.tracesEnabled() || f.sdk.logsEnabled());
            assertTrue(f.sdk.metricsEnabled());
            // with logs off, log entries are dropped
            f.sdk.exportFusionReactorLogs(List.of(new FusionReactorLogEntry("stdout", null, false, null, null, null, null, null, "x", null, null)));
            // the trace and log shippers are gone, metrics got a new one
            assertEquals(List.of(ITelemetryShipper.DataType.METRICS),
                    shippers(f).stream().map(ITelemetryShipper::getDataType).collect(Collectors.toList()));
            // The first event posted after the rebuild is the restart event.
            assertEquals("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent",
                    f.posted.get(0).getTopic());
        }
    }
}
