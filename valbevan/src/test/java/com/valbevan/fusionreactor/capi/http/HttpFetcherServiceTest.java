package com.valbevan.fusionreactor.capi.http;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class HttpFetcherServiceTest {

	@Test
	void aPlainTextBodyIsSentAsTextPlain() throws Exception {
		AtomicReference<String> contentType = new AtomicReference<>();
		// Port 0 takes a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
			// The body is drained before replying; 204 with -1 sends no response body.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpFetcherService fetcher = new HttpFetcherService();
			IHttpRequest request = fetcher.builder("http://127.0.0.1:" + server.getAddress().getPort() + "/")
					.withMethod(IHttpRequestBuilder.Method.POST)
					.withEntity("hello")
					.withContentType(IHttpRequestBuilder.PLAIN_TEXT)
					.build();
			try (IHttpResponse response = fetcher.execute(request)) {
				assertEquals(204, response.statusCode());
			}
		} finally {
			server.stop(0);
		}
		// Checked after stop; the handler set it on a server thread, and AtomicReference makes it
		// visible here.
		assertEquals("text/plain", contentType.get());
	}
}
