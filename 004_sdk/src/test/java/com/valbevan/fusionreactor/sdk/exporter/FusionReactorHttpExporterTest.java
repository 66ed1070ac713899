package com.valbevan.fusionreactor.sdk.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class FusionReactorHttpExporterTest {

    @Test
    void theQueueKeepsRetryableAnswersAndDropsTheRest() throws Exception {
        AtomicInteger status = new AtomicInteger();
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        Scheduler scheduler = new Scheduler(1);
        try {
            for (int code : new int[]{200, 429, 500, 400}) {
                status.set(code);
                // the test drives the queue itself: the scheduled run is an hour away
                FusionReactorHttpExporter exporter = new FusionReactorHttpExporter(ITelemetryShipper.DataType.TRACES, null,
                        new HttpFetcherService(), scheduler, ExporterConfig.builder()
                        .setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/traces")
                        .setExportInitialDelay(3_600_000).setExportInterval(3_600_000).build());
                exporter.export(new byte[]{1, 2, 3});
                int sent = requests.get();
                exporter.processRequestQueue();
                boolean retry = code == 429 || code == 500;
                assertEquals(retry ? 1 : 0, exporter.getRequestQueueSize(), "queued after " + code);
                assertEquals(retry, exporter.isInRetryMode());
                assertEquals(code, exporter.getRequestResultHolder().getStatusCode());
                assertEquals(code == 200, exporter.getRequestResultHolder().isSuccess());
                // backing off, the next run sends nothing
                exporter.processRequestQueue();
                assertEquals(sent + 1, requests.get());
                exporter.close();
            }
        } finally {
            scheduler.shutdown();
            server.stop(0);
        }
    }
}
