package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.ServerAttributes;
import io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds OpenTelemetry semantic attributes for Kafka transactions.
 * <p>
 * Follows the OpenTelemetry messaging semantic conventions.
 */
public class KafkaSemanticAttributes {

	/**
	 * Get the OpenTelemetry semantic attributes for the given Kafka transaction.
	 *
	 * @param txn        the Kafka transaction
	 * @param resultSpan the result span for the transaction
	 * @return the OpenTelemetry semantic attributes
	 */
	public static Attributes getKafkaSemanticAttributes(BaseTransaction txn, Span resultSpan) {

		AttributesBuilder attrsBuilder = Attributes.builder();

		// Set scope and destination attributes
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_SYSTEM, "kafka");
		attrsBuilder.put(AttributeConstants.MESSAGING_DESTINATION_KIND, "topic");

		// The topic may be held as a single string or as a set. A set yields a name only when it
		// holds exactly one topic, so an empty set or a set of several topics falls back to
		// "<unknown_topic>". So does a null value or any other type.
		Object topic = txn.getInternalProperty("__txn_pivot_second");
		String topicStr = null;
		if (topic instanceof String) {
			topicStr = (String) topic;
		} else if (topic instanceof Set) {
			Set<String> topicsSet = (Set<String>) topic;
			if (topicsSet.size() == 1) {
				topicStr = topicsSet.iterator().next();
			}
		}
		if (topicStr == null) {
			topicStr = "<unknown_topic>";
		}
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, topicStr);

		// Kafka-specific attributes
		final Object partition = txn.getInternalProperty("partition");
		// The partition is written only when it is stored as an Integer, and it is converted to
		// its decimal string, so partition 3 becomes "3".
		if (partition instanceof Integer) {
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_PARTITION_ID, String.valueOf((int) partition));
		}
		final Object key = txn.getInternalProperty("key");
		if (key != null) {
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_KAFKA_MESSAGE_KEY, key.toString());
		}
		final Object tombstone = txn.getInternalProperty("tombstone");
		// The presence of the tombstone property alone marks the message as a tombstone; its value
		// is not read.
		if (tombstone != null) {
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_KAFKA_MESSAGE_TOMBSTONE, true);
		}

		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_CLIENT_ID, AttributesUtils.getTxnInternalPropString(txn, "clientid"));

		// Data source network details
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			String netPeer = AttributesUtils.getTxnInternalPropString(txn, "__txn_data_source");
			if (netPeer != null && !netPeer.isEmpty()) {
				// Splits at the last colon, so "broker1:9092" gives address "broker1" and port
				// 9092. A value with no colon adds neither attribute.
				int index = netPeer.lastIndexOf(':');
				if (index != -1) {
					attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, netPeer.substring(0, index));
					attrsBuilder.put(ServerAttributes.SERVER_PORT, Long.parseLong(netPeer.substring(index + 1)));
				}
			}
		}

		// Flavour specific attributes
		switch (txn.getSubFlavour()) {
			case "Producer":
				resultSpan.updateName(topicStr + " send");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "send");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "publish");
				setHeaders(txn, attrsBuilder);
				break;
			case "Consumer":
				// The per-record consumer case adds the offset, queue time and body size. It takes
				// the consumer group from the leading linked transaction when one is linked, and
				// omits the group otherwise.
				resultSpan.updateName(topicStr + " process");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_KAFKA_OFFSET, AttributesUtils.getTxnInternalPropLong(txn, "offset"));
				attrsBuilder.put(AttributeConstants.MESSAGING_QUEUE_TIME_KEY, AttributesUtils.getTxnInternalPropLong(txn, "queue_time"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "process");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "process");
				Integer valueSize = AttributesUtils.getTxnInternalPropInt(txn, "value_size");
				if (valueSize != null) {
					attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_MESSAGE_BODY_SIZE, valueSize.longValue());
				}
				BaseTransaction parentPollTxn = txn.getLeadingLink();
				if (parentPollTxn != null) {
					attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_CONSUMER_GROUP_NAME, AttributesUtils.getTxnPropString(parentPollTxn, "groupdid"));
				}
				setHeaders(txn, attrsBuilder);
				break;
			// The poll case reads the consumer group from this transaction itself and copies no
			// headers.
			case "ConsumerPoll":
				resultSpan.updateName(topicStr + " receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_CONSUMER_GROUP_NAME, AttributesUtils.getTxnPropString(txn, "groupdid"));
				break;
		}

		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}

		return attrsBuilder.build();
	}

	/**
	 * Each header becomes one string-list attribute whose key is derived from the lowercased
	 * header name, so "Content-Type" and "content-type" map to the same key. Anything other than a
	 * Map under "headers" adds nothing.
	 */
	private static void setHeaders(BaseTransaction txn, AttributesBuilder attrsBuilder) {
		Object headersMap = txn.getPropertyUnsafe("headers");
		if (headersMap instanceof Map) {
			for (Map.Entry<String, List<String>> headerEntry : ((Map<String, List<String>>) headersMap).entrySet()) {
				attrsBuilder.put(AttributeConstants.MESSAGING_HEADERS_KEY.getAttributeKey(headerEntry.getKey().toLowerCase()), headerEntry.getValue());
			}
		}
	}
}
