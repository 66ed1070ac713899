package com.valbevan.fusionreactor.sdk.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FusionReactorHttpExporterTest {

    /**
     * The handler answers with this code, and each case in the loop sets it before it exports; it
     * is atomic because the server thread reads it.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    /**
     * Counts only the requests that reach the "/" context, not those sent to "/full".
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The server thread writes to this list and the test thread reads it, so it is a
     * CopyOnWriteArrayList.
     */
    private final List<String> targets = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * One scheduler serves every exporter in a test and is shut down after each test.
     */
    private final Scheduler scheduler = new Scheduler(1);

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free port, and the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            targets.add(exchange.getRequestURI().toString());
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        scheduler.shutdown();
        server.stop(0);
    }

    /** An exporter whose scheduled run is an hour away, so the test drives the queue itself. */
    private FusionReactorHttpExporter exporter(String endpoint, boolean proxy) {
        return new FusionReactorHttpExporter(ITelemetryShipper.DataType.TRACES, null, new HttpFetcherService(), scheduler,
                ExporterConfig.builder().setEndpoint(endpoint).setProxyState(() -> proxy)
                        .setExportInitialDelay(3_600_000).setExportInterval(3_600_000).build());
    }

    @Test
    void theQueueKeepsRetryableAnswersAndDropsTheRest() {
        // 200 succeeds, 429 and 500 are kept for retry, and 400 is dropped.
        for (int code : new int[]{200, 429, 500, 400}) {
            status.set(code);
            FusionReactorHttpExporter exporter = exporter("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/traces", false);
            exporter.export(new byte[]{1, 2, 3});
            // This is taken after export, so the final check shows that export alone sent nothing.
            int sent = requests.get();
            exporter.processRequestQueue();
            boolean retry = code == 429 || code == 500;
            assertEquals(retry ? 1 : 0, exporter.getRequestQueueSize(), "queued after " + code);
            assertEquals(retry, exporter.isInRetryMode());
            assertEquals(code, exporter.getRequestResultHolder().getStatusCode());
            assertEquals(code == 200, exporter.getRequestResultHolder().isSuccess());
            // backing off, the next run sends nothing
            exporter.processRequestQueue();
            // Two runs give one request in every case: an empty queue sends nothing, and a queue
            // in retry sends nothing while it backs off.
            assertEquals(sent + 1, requests.get());
            // Each code gets its own exporter, which is closed before the next one is built on the
            // shared scheduler.
            exporter.close();
        }
    }

    @Test
    void aRequestDroppedFromTheFullQueueWhileSentLeavesTheNextOneQueued() {
        List<Integer> bodies = new CopyOnWriteArrayList<>();
        // A one-element array lets the handler reach the exporter, which is built after the
        // context.
        FusionReactorHttpExporter[] exporter = new FusionReactorHttpExporter[1];
        server.createContext("/full", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            bodies.add((int) body[0]);
            // a caller exports while the first request is on its way; the full queue drops that one
            if (body[0] == 1) {
                exporter[0].export(new byte[]{3});
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        exporter[0] = new FusionReactorHttpExporter(ITelemetryShipper.DataType.TRACES, null, new HttpFetcherService(), scheduler,
                ExporterConfig.builder().setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/full")
                        .setRequestQueueSize(2).setExportInitialDelay(3_600_000).setExportInterval(3_600_000).build());
        exporter[0].export(new byte[]{1});
        exporter[0].export(new byte[]{2});
        exporter[0].processRequestQueue();
        // Export 3 comes in while 1 is being sent and displaces it, yet the same run still sends 2
        // and then 3.
        assertEquals(List.of(1, 2, 3), bodies);
        exporter[0].close();
    }

    @Test
    void withTheProxyOnRequestsGoThroughTheJvmProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list lets no host bypass the proxy. All three properties are cleared in finally
        // so later tests connect directly.
        System.setProperty("http.nonProxyHosts", "");
        try {
            // A host under .invalid never resolves, so the request can arrive only through the
            // proxy.
            FusionReactorHttpExporter exporter = exporter("http://ingest.invalid/v1/traces", true);
            exporter.export(new byte[]{1});
            exporter.processRequestQueue();
            // Through a proxy, the request target is the absolute URL.
            assertEquals(List.of("http://ingest.invalid/v1/traces"), targets);
            exporter.close();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
