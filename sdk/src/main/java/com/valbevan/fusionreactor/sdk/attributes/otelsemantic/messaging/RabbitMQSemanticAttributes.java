package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.ServerAttributes;
import io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes;

import java.util.List;
import java.util.Map;

/**
 * Builds OpenTelemetry semantic attributes for RabbitMQ transactions.
 * <p>
 * Follows the OpenTelemetry messaging semantic conventions.
 */
public class RabbitMQSemanticAttributes {

	// Non-standard attribute keys
	private static final AttributeKey<String> RABBITMQ_COMMAND_KEY = AttributeKey.stringKey("messaging.rabbitmq.command");
	/**
	 * Carries the queue name in the get and delivery cases, since the destination name attribute
	 * holds the exchange there.
	 */
	private static final AttributeKey<String> RABBITMQ_QUEUE_KEY = AttributeKey.stringKey("messaging.rabbitmq.queue");
	/**
	 * The AMQP delivery mode (1 transient, 2 persistent) of a published message. The conventions
	 * have no key for it, and it is no delivery tag, which the broker gives only on delivery.
	 */
	private static final AttributeKey<Long> RABBITMQ_DELIVERY_MODE_KEY = AttributeKey.longKey("messaging.rabbitmq.delivery_mode");

	/**
	 * Get the OpenTelemetry semantic attributes for the given RabbitMQ transaction.
	 *
	 * @param txn        the RabbitMQ transaction
	 * @param resultSpan the result span for the transaction
	 * @return the OpenTelemetry semantic attributes
	 */
	public static Attributes getSemanticAttributes(BaseTransaction txn, Span resultSpan) {

		AttributesBuilder attrsBuilder = Attributes.builder();

		// Set general attributes
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_SYSTEM, "rabbitmq");
		attrsBuilder.put(AttributeConstants.MESSAGING_DESTINATION_KIND, "queue");
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			// Server address and port
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, AttributesUtils.getTxnPropString(txn, "host"));
			attrsBuilder.put(ServerAttributes.SERVER_PORT, AttributesUtils.getTxnPropLong(txn, "port"));
		}

		// The command is read once. It is always recorded as an attribute, and in the default case
		// it also becomes the whole span name.
		String command = AttributesUtils.getTxnPropString(txn, "command");
		attrsBuilder.put(RABBITMQ_COMMAND_KEY, command);

		// Flavour specific attributes
		switch (txn.getSubFlavour()) {
			case "basicPublish":
				final String exchange = AttributesUtils.getTxnPropString(txn, "exchange");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, exchange);
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_RABBITMQ_DESTINATION_ROUTING_KEY, AttributesUtils.getTxnPropString(txn, "routing-key"));
				attrsBuilder.put(RABBITMQ_DELIVERY_MODE_KEY, AttributesUtils.getTxnPropLong(txn, "delivery-mode"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_MESSAGE_BODY_SIZE, AttributesUtils.getTxnPropLong(txn, "payload-size-bytes"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "send");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "publish");
				// The publish span is named after the exchange, so exchange "orders" gives "orders
				// send".
				resultSpan.updateName(exchange + " send");
				setHeaders(txn, attrsBuilder);
				break;
			case "basicGet":
				final String queue = AttributesUtils.getTxnPropString(txn, "queue");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, AttributesUtils.getTxnPropString(txn, "exchange"));
				attrsBuilder.put(RABBITMQ_QUEUE_KEY, queue);
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "receive");
				// A null queue leaves the span name unchanged. Names starting with "amq.gen-", the
				// prefix RabbitMQ gives server-named queues, collapse to "<generated>", so each
				// generated name does not produce its own span name.
				if (queue != null) {
					if (queue.startsWith("amq.gen-")) {
						resultSpan.updateName("<generated> receive");
					} else {
						resultSpan.updateName(queue + " receive");
					}
				}
				break;
			case "handleDelivery":
				final String deliveryQueue = AttributesUtils.getTxnPropString(txn, "queue");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, AttributesUtils.getTxnPropString(txn, "exchange"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_RABBITMQ_DESTINATION_ROUTING_KEY, AttributesUtils.getTxnPropString(txn, "routing-key"));
				attrsBuilder.put(RABBITMQ_QUEUE_KEY, deliveryQueue);
				attrsBuilder.put(AttributeConstants.MESSAGING_QUEUE_TIME_KEY, AttributesUtils.getTxnPropLong(txn, "queue-time"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_MESSAGE_BODY_SIZE, AttributesUtils.getTxnPropLong(txn, "payload-size-bytes"));
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "process");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "process");
				// The delivery case names the span from the queue in three ways. A missing or
				// empty queue gives "<default> process", a server-generated "amq.gen-" name gives
				// "<generated> process", and otherwise queue "jobs" gives "jobs process".
				if (deliveryQueue == null || deliveryQueue.isEmpty()) {
					resultSpan.updateName("<default> process");
				} else if (deliveryQueue.startsWith("amq.gen-")) {
					resultSpan.updateName("<generated> process");
				} else {
					resultSpan.updateName(deliveryQueue + " process");
				}
				setHeaders(txn, attrsBuilder);
				break;
			// Any other sub-flavour gets no destination or operation attributes and takes the raw
			// command as its span name.
			default:
				resultSpan.updateName(command);
		}

		// The error type is the fully qualified class name of the trapped throwable.
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}

		return attrsBuilder.build();
	}

	/**
	 * Each entry of a Map stored under "headers" becomes a string-list attribute keyed by the
	 * lowercased header name. A missing or non-Map value adds nothing.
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
