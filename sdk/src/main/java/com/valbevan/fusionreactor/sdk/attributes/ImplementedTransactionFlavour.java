/*
 * Maps each transaction flavour name to the span kind its span should have and to a function that
 * builds semantic attributes from the transaction and span. The static getters look up
 * txn.getFlavor() by exact constant name in a map filled once at class init, and any unknown name
 * falls back to UNIMPLEMENTED, which is INTERNAL and adds no attributes. Kafka, RabbitMQ and JMS
 * override getSpanKind to choose producer, consumer or client from the sub-flavour, so the kind
 * passed to their constructors is never returned.
 */
package com.valbevan.fusionreactor.sdk.attributes;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.InternalSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database.CassandraSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database.ElasticSearchSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database.JDBCSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database.MongoDBSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database.RedisSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging.JmsSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging.KafkaSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging.RabbitMQSemanticAttributes;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Maps transaction flavours to their span kind and semantic attribute processor.
 */
@SuppressWarnings("unused")
public enum ImplementedTransactionFlavour {

    /**
     * Lookup is by name(), so each constant name must match the flavour string exactly, case
     * included; renaming a constant changes which transactions it catches.
     */
    HttpClient(SpanKind.CLIENT, HttpSemanticAttributes::getClientSemanticAttributes),
    OkHttp(SpanKind.CLIENT, HttpSemanticAttributes::getClientSemanticAttributes),
    /**
     * Gets a CLIENT span but no semantic attributes, as it shares the empty processor with
     * UNIMPLEMENTED.
     */
    CFHTTP(SpanKind.CLIENT, ImplementedTransactionFlavour::noopSemanticAttributeProcessor),
    WebRequest(SpanKind.SERVER, HttpSemanticAttributes::getWebRequestSemanticAttributes),
    JDBCRequest(SpanKind.CLIENT, JDBCSemanticAttributes::getJDBCSemanticAttributes),
    Cassandra(SpanKind.CLIENT, CassandraSemanticAttributes::getCassandraSemanticAttributes),
    Redis(SpanKind.CLIENT, RedisSemanticAttributes::getRedisSemanticAttributes),
    Elasticsearch(SpanKind.CLIENT, ElasticSearchSemanticAttributes::getElasticsearchSemanticAttributes),
    /**
     * The plain MongoDB flavour is INTERNAL, while its connection and command flavours are CLIENT
     * spans with their own processors.
     */
    MongoDB(SpanKind.INTERNAL, MongoDBSemanticAttributes::getMongoDBSemanticAttributes),
    MongoDBConnection(SpanKind.CLIENT, MongoDBSemanticAttributes::getMongoDBConnectionSemanticAttributes),
    MongoDBCommand(SpanKind.CLIENT, MongoDBSemanticAttributes::getMongoDBCommandSemanticAttributes),
    Kafka(SpanKind.INTERNAL, KafkaSemanticAttributes::getKafkaSemanticAttributes) {
        @Override
        public SpanKind getSpanKind(String txnSubFlavour) {
            // Calling equals on the literal makes a null sub-flavour fall through to CONSUMER;
            // only the exact value "Producer" gives PRODUCER.
            if ("Producer".equals(txnSubFlavour)) return SpanKind.PRODUCER;
            return SpanKind.CONSUMER;
        }
    },
    RabbitMQ(SpanKind.INTERNAL, RabbitMQSemanticAttributes::getSemanticAttributes) {
        @Override
        public SpanKind getSpanKind(String txnSubFlavour) {
            // Unlike Kafka and JMS, a sub-flavour is required here, since switching on a null
            // String throws NullPointerException; any unlisted value gives CLIENT.
            switch (txnSubFlavour) {
                case "basicPublish":
                    return SpanKind.PRODUCER;
                case "handleDelivery":
                    return SpanKind.CONSUMER;
                default:
                    return SpanKind.CLIENT;
            }
        }
    },
    JMS(SpanKind.INTERNAL, JmsSemanticAttributes::getJmsAttributes) {
        @Override
        public SpanKind getSpanKind(String txnSubFlavour) {
            // Only "ProducerSend" gives PRODUCER; every other value, null included, gives
            // CONSUMER.
            if ("ProducerSend".equals(txnSubFlavour)) return SpanKind.PRODUCER;
            return SpanKind.CONSUMER;
        }
    },
    Spring(SpanKind.INTERNAL, InternalSemanticAttributes::addSpringSemanticAttributes),
    SpanAnnotation(SpanKind.INTERNAL, InternalSemanticAttributes::addOtelAnnotationSemanticAttributes),
    Jersey(SpanKind.INTERNAL, InternalSemanticAttributes::addJerseySemanticAttributes),

    // fallback for flavours without a dedicated mapping
    UNIMPLEMENTED(SpanKind.INTERNAL, ImplementedTransactionFlavour::noopSemanticAttributeProcessor);

    private static final Map<String, ImplementedTransactionFlavour> cache;

    static {
        // Filled once from values() during class initialisation, keyed by constant name; the code
        // shown never changes it afterwards.
        cache = new HashMap<>(18);
        for (ImplementedTransactionFlavour flv : values()) {
            cache.put(flv.name(), flv);
        }
    }

    private final SpanKind spanKind;
    private final BiFunction<BaseTransaction, Span, Attributes> semanticAttributeProcessor;

    ImplementedTransactionFlavour(final SpanKind spanKind,
                                  final BiFunction<BaseTransaction, Span,
                                                   Attributes> semanticAttributeProcessor) {
        this.spanKind = spanKind;
        this.semanticAttributeProcessor = semanticAttributeProcessor;
    }

    /**
     * The default ignores the sub-flavour and returns the constructor's kind; only the three
     * overriding constants read it.
     */
    public SpanKind getSpanKind(final String txnSubFlavour) {
        return spanKind;
    }

    public static SpanKind getSpanKind(BaseTransaction txn) {
        // HashMap accepts a null key, so a null flavour also falls back to UNIMPLEMENTED. E.g.
        // flavour "Kafka" with sub-flavour "Producer" gives PRODUCER, while flavour "Foo" gives
        // INTERNAL.
        return cache.getOrDefault(txn.getFlavor(), UNIMPLEMENTED).getSpanKind(txn.getSubFlavour());
    }

    public static Attributes getSemanticAttributes(final BaseTransaction txn, final Span span) {
        // The processor gets both the transaction and the span, and its returned Attributes are
        // passed straight back to the caller.
        return cache
                .getOrDefault(txn.getFlavor(), UNIMPLEMENTED)
                .semanticAttributeProcessor.apply(txn, span);
    }

    private static Attributes noopSemanticAttributeProcessor(final BaseTransaction txn,
                                                             final Span span) {
        // Returns the library's shared empty Attributes, so callers get a non-null result even
        // when the flavour has no mapping.
        return Attributes.empty();
    }
}
