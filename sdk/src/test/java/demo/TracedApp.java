package demo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The application the traces test runs under the agent: once the plug-in's tracing is set, work()
 * makes an HttpClient call to a local server, which prints the traceparent header it receives. The
 * application then runs until its standard input closes, so the exporter has time to send.
 */
public class TracedApp {

    public static void main(String[] args) throws Exception {
        // Port 0 takes a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("traceparent=" + exchange.getRequestHeaders().getFirst("traceparent"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Waits at most 400 × 50 ms = 20 s for the plug-in to replace the no-op wrapper, then goes
        // on regardless.
        for (int i = 0; i < 400 && Management.getTracesAPIWrapper() instanceof ITraceAPIWrapper.NoopTraceAPIWrapper; i++) {
            Thread.sleep(50);
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
        new TracedApp().work(url);
        System.out.println("url=" + url);
        // Blocks until the first byte or the end of standard input.
        System.in.read();
        server.stop(0);
    }

    public void work(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The response is closed so its connection is released before the client closes.
            client.execute(new HttpGet(url)).close();
        }
    }
}
