package com.valbevan.fusionreactor.osgi.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valbevan.fusionreactor.stubs.cloud.CloudIngestReceiver;

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.Span;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs demo.TracedApp under the packaged agent and plug-in, its exporters pointed at the receiver
 * stand-in: a user-pointcut transaction with an HttpClient call inside reaches the receiver as two
 * spans of one trace, and the call carries the trace to the server it reaches.
 */
class TracesIT {

    @TempDir
    Path dir;

    @Test
    void userTransactionAndItsHttpClientCallBecomeTwoSpansOfOneTrace() throws Exception {
        try (CloudIngestReceiver receiver = new CloudIngestReceiver(0)) {
            // The Java literal writes two backslashes before each dot into the file. Properties
            // loading turns them into one, so the pointcut pattern sees \. and matches a literal
            // dot in demo.TracedApp.
            Path properties = Files.writeString(dir.resolve("agent.properties"),
                    "transactionpointcuts=demo\\\\.TracedApp@work@Orders\nobservability.trace.sampling.ratio=1\n");
            // The class path holds the application and the jars of HttpClient, HttpCore,
            // commons-logging and commons-codec.
            String classPath = String.join(File.pathSeparator, location(demo.TracedApp.class),
                    location(org.apache.http.impl.client.HttpClients.class), location(org.apache.http.HttpRequest.class),
                    location(org.apache.commons.logging.LogFactory.class), location(org.apache.commons.codec.binary.Base64.class));
            // A ship rate of 100 and a batch delay of 100 ms make the spans arrive within the
            // polling window.
            Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dfr.cloud.endpoint=" + receiver.getEndpoint(), "-Dfr.observability.trace.ship.rate=100",
                    "-Dotel.bsp.schedule.delay=100", "-Dfr.log.dir=" + dir.resolve("log"),
                    "-javaagent:" + new File(System.getProperty("agent.dir"), "fusionreactor-agent.jar") + "=" + properties,
                    "-cp", classPath, "demo.TracedApp").redirectError(dir.resolve("stderr").toFile()).start();
            Map<String, String> seen = new HashMap<>();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8))) {
                // the application prints its url last, then waits for its input to close
                for (String line = ""; line != null && !seen.containsKey("url"); ) {
                    line = out.readLine();
                    String[] parts = String.valueOf(line).split("=", 2);
                    seen.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                assertNotNull(seen.get("url"), seen + Files.readString(dir.resolve("stderr")));

                List<Span> spans = new ArrayList<>();
                // Polls every 100 ms, up to 200 times (20 s), until two spans have arrived.
                for (int i = 0; i < 200 && spans.size() < 2; i++) {
                    Thread.sleep(100);
                    spans = receiver.getReceived().stream().filter(ExportTraceServiceRequest.class::isInstance)
                            .map(ExportTraceServiceRequest.class::cast)
                            .flatMap(r -> r.getResourceSpansList().stream())
                            .flatMap(rs -> rs.getScopeSpansList().stream())
                            .flatMap(ss -> ss.getSpansList().stream()).collect(Collectors.toList());
                }
                assertEquals(2, spans.size(), spans.toString());
                // The user-pointcut transaction is INTERNAL and the HttpClient call is CLIENT.
                Span work = spans.stream().filter(s -> s.getKind() == Span.SpanKind.SPAN_KIND_INTERNAL).findFirst().orElseThrow();
                Span call = spans.stream().filter(s -> s.getKind() == Span.SpanKind.SPAN_KIND_CLIENT).findFirst().orElseThrow();
                assertEquals("demo.TracedApp.work", work.getName());
                assertEquals(work.getTraceId(), call.getTraceId());
                // The call's parent is the user transaction's span, which shows the parent lookup
                // reached the enclosing transaction.
                assertEquals(work.getSpanId(), call.getParentSpanId());
                assertEquals("HTTP GET", call.getName());
                Map<String, String> attributes = call.getAttributesList().stream().collect(Collectors.toMap(KeyValue::getKey,
                        kv -> kv.getValue().hasIntValue() ? String.valueOf(kv.getValue().getIntValue()) : kv.getValue().getStringValue()));
                assertEquals("GET", attributes.get("http.request.method"));
                assertEquals(seen.get("url"), attributes.get("url.full"));
                assertEquals("204", attributes.get("http.response.status_code"));
                assertEquals("HttpClient", attributes.get("flv"));
                // A traceparent is version 00, the 32-hex-digit trace id, the 16-hex-digit span
                // id, and flags 01 for sampled.
                assertEquals("00-" + hex(call.getTraceId().toByteArray()) + "-" + hex(call.getSpanId().toByteArray()) + "-01",
                        seen.get("traceparent"));
            } finally {
                // Closing the application's input lets it exit, so waitFor returns.
                app.getOutputStream().close();
                app.waitFor();
            }
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
