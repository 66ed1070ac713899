package com.valbevan.fusionreactor.sdk.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.testsupport.MockTransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.sdk.attributes.datapack.DefaultAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;
import com.valbevan.fusionreactor.sdk.trace.span.TrackedSpan;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The attributes and names that a web request and its JDBC statement give their spans. */
class SpanAttributesTest {

    /**
     * SimpleSpanProcessor exports as each span ends, so a span is in the exporter once end
     * returns.
     */
    private final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    private final SdkTracerProvider tracer = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();

    @AfterEach
    void uninstall() {
        AgentImplementationHook.setTransit(null);
    }

    /** Maps the transaction as the trace code does and returns the ended span. */
    private SpanData map(BaseTransaction txn, Attributes[] semantic) {
        // The kind comes from the transaction. The name "txn" is replaced, as the names asserted
        // below show.
        Span span = tracer.get("t").spanBuilder("txn").setSpanKind(ImplementedTransactionFlavour.getSpanKind(txn)).startSpan();
        txn._setTrackedSpan(new TrackedSpan(span));
        DefaultAttributes.addDefaultAttributes(txn, span, false);
        // The one-element array carries the semantic attributes out, since the method returns the
        // span data.
        semantic[0] = ImplementedTransactionFlavour.getSemanticAttributes(txn, span);
        span.end();
        List<SpanData> spans = exporter.getFinishedSpanItems();
        // The exporter keeps every finished span, so the last one is the span just ended.
        return spans.get(spans.size() - 1);
    }

    @Test
    void webRequestAndJdbcTransactionsGiveTheirSemanticAttributes() throws Exception {
        AgentImplementationHook.setTransit(new MockTransit());
        // Header capture is set globally, and only X-Request-Id request headers are captured. The
        // attribute key is lower-cased, as asserted below.
        HttpSemanticAttributes.updateRequestHeaderNames("X-Request-Id");
        HttpSemanticAttributes.updateResponseHeaderNames("");
        BaseTransaction web = new BaseTransaction("WebRequest");
        web.setProperty("Request/Method", "POST");
        web.setProperty("Request/RequestURL", "http://shop.example/cart");
        web.setProperty("Request/RequestURI", "/cart");
        web.setProperty("QueryString", "id=3");
        web.setProperty("Request/Header/X-Request-Id", "r-1");
        // The status is set as an Integer but read back as a long attribute.
        web.setProperty("StatusCode", 503);
        JDBCMetricHolder jdbc = new JDBCMetricHolder("ordersDS");
        jdbc.setSqlCommand("select");
        // The double brackets are stripped, giving "select * from orders" as db.query.text.
        jdbc.setStatement("[[select * from orders]]");

        Attributes[] semantic = new Attributes[1];
        SpanData jdbcSpan = map(jdbc, semantic);
        assertEquals(SpanKind.CLIENT, jdbcSpan.getKind());
        // The span name is the upper-cased operation, then the data source.
        assertEquals("SELECT ordersDS", jdbcSpan.getName());
        assertEquals("SELECT", semantic[0].get(AttributeKey.stringKey("db.operation.name")));
        assertEquals("ordersDS", semantic[0].get(AttributeKey.stringKey("db.namespace")));
        assertEquals("select * from orders", semantic[0].get(AttributeKey.stringKey("db.query.text")));
        assertEquals("JDBCRequest", jdbcSpan.getAttributes().get(AttributeConstants.FLAVOUR_KEY));
        assertEquals("ordersDS", jdbcSpan.getAttributes().get(AttributeConstants.SOURCE_KEY));

        jdbc.close();
        SpanData webSpan = map(web, semantic);
        assertEquals(SpanKind.SERVER, webSpan.getKind());
        assertEquals("/cart", webSpan.getName());
        assertEquals("POST", semantic[0].get(AttributeKey.stringKey("http.request.method")));
        // url.full joins RequestURL and QueryString with "?".
        assertEquals("http://shop.example/cart?id=3", semantic[0].get(AttributeKey.stringKey("url.full")));
        assertEquals(503L, semantic[0].get(AttributeKey.longKey("http.response.status_code")));
        // For a 503 the status code is also given as text in error.type.
        assertEquals("503", semantic[0].get(AttributeKey.stringKey("error.type")));
        assertEquals(List.of("r-1"), semantic[0].get(AttributeKey.stringArrayKey("http.request.header.x-request-id")));
        assertEquals("WebRequest", webSpan.getAttributes().get(AttributeConstants.FLAVOUR_KEY));
        // Nothing in this test sets the app name, so the asserted value is the one the attribute
        // code supplies.
        assertEquals("MyApplication", webSpan.getAttributes().get(AttributeConstants.APP_NAME_KEY));
        web.close();
    }

    @Test
    void aRabbitMqPublishGivesNoDeliveryTagFromItsDeliveryMode() throws Exception {
        AgentImplementationHook.setTransit(new MockTransit());
        BaseTransaction publish = new BaseTransaction("RabbitMQ");
        publish.setSubFlavour("basicPublish");
        publish.setProperty("exchange", "orders");
        // The delivery mode of 2 does not turn into a delivery tag; that attribute stays absent.
        publish.setProperty("delivery-mode", 2L);

        Attributes[] semantic = new Attributes[1];
        SpanData span = map(publish, semantic);
        assertEquals(SpanKind.PRODUCER, span.getKind());
        // The name is the exchange followed by "send".
        assertEquals("orders send", span.getName());
        assertNull(semantic[0].get(AttributeKey.longKey("messaging.rabbitmq.message.delivery_tag")));
        publish.close();
    }
}
