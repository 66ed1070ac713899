package com.valbevan.fusionreactor.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import logproto.Push;

import org.xerial.snappy.Snappy;

/**
 * STAND-IN for the vendor's cloud ingest endpoint, which cannot be had here.
 * A small HTTP receiver on 127.0.0.1 that takes the SDK exporters' POSTs, decodes them and prints
 * what arrived: OTLP protobuf traces (path .../v1/traces) and metrics (.../fragentremotewrite/v1/otlp
 * or .../v1/metrics), and Loki push protobuf logs (.../logs/v1/ or .../loki/api/v1/push), each
 * plain, gzip or snappy as its Content-Encoding says. Point the agent at it with
 * -Dfr.cloud.endpoint=http://127.0.0.1:PORT. It checks no credentials.
 */
public class CloudIngestReceiver implements Closeable {

    private final HttpServer server;
    private final List<Object> received = new CopyOnWriteArrayList<>();

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free one.
     */
    public CloudIngestReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL to hand to -Dfr.cloud.endpoint.
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Every request decoded so far, in arrival order: ExportTraceServiceRequest,
     * ExportMetricsServiceRequest or Push.PushRequest.
     */
    public List<Object> getReceived() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = decompress(in.readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Encoding"));
            Object message;
            if (path.endsWith("/v1/traces")) {
                message = ExportTraceServiceRequest.parseFrom(body);
            } else if (path.endsWith("/fragentremotewrite/v1/otlp") || path.endsWith("/v1/metrics")) {
                message = ExportMetricsServiceRequest.parseFrom(body);
            } else if (path.contains("/logs/v1") || path.endsWith("/loki/api/v1/push")) {
                message = Push.PushRequest.parseFrom(body);
            } else {
                System.out.println("[ingest] " + path + ": unknown path");
                status = 404;
                message = null;
            }
            if (message != null) {
                received.add(message);
                System.out.println("[ingest] " + path + " (" + exchange.getRequestHeaders().getFirst("Content-Encoding")
                        + ", authorization " + (exchange.getRequestHeaders().containsKey("Authorization") ? "sent" : "missing")
                        + "): " + describe(message));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[ingest] cannot decode: " + e);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] decompress(byte[] body, String encoding) throws IOException {
        if ("gzip".equalsIgnoreCase(encoding)) {
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return gzip.readAllBytes();
            }
        }
        return "snappy".equalsIgnoreCase(encoding) ? Snappy.uncompress(body) : body;
    }

    private static String describe(Object message) {
        StringBuilder sb = new StringBuilder();
        if (message instanceof ExportTraceServiceRequest) {
            ((ExportTraceServiceRequest) message).getResourceSpansList().forEach(rs -> rs.getScopeSpansList()
                    .forEach(ss -> ss.getSpansList().forEach(span -> sb.append("span '").append(span.getName()).append("' "))));
        } else if (message instanceof ExportMetricsServiceRequest) {
            ((ExportMetricsServiceRequest) message).getResourceMetricsList().forEach(rm -> rm.getScopeMetricsList()
                    .forEach(sm -> sm.getMetricsList().forEach(m -> sb.append("metric '").append(m.getName()).append("' "))));
        } else {
            for (Push.StreamAdapter stream : ((Push.PushRequest) message).getStreamsList()) {
                sb.append("stream ").append(stream.getLabels());
                stream.getEntriesList().forEach(e -> sb.append("\n    ").append(e.getLine()));
                sb.append(' ');
            }
        }
        return sb.length() == 0 ? "(empty)" : sb.toString().trim();
    }

    /**
     * Runs the receiver until the process is stopped: arguments [port], default 4318.
     */
    public static void main(String[] args) throws IOException {
        CloudIngestReceiver receiver = new CloudIngestReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4318);
        System.out.println("[ingest] listening on " + receiver.getEndpoint());
    }
}
