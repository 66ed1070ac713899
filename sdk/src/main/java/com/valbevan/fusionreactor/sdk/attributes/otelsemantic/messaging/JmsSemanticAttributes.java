/*
 * Turns a recorded JMS transaction into OpenTelemetry messaging attributes and renames its span to
 * match. getJmsAttributes reads the destination, kind, conversation id and message id from the
 * transaction's properties. It then picks the operation attributes and the span name from the
 * sub-flavour, and all three cases share setSpanName. A destination flagged temporary is reported
 * under a fixed placeholder name in both the attribute and the span name. A trapped throwable adds
 * its class name as the error type.
 */
package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes;

/**
 * Builds OpenTelemetry semantic attributes for JMS transactions.
 * <p>
 * Follows the OpenTelemetry messaging semantic conventions.
 */
public class JmsSemanticAttributes {

	private static final String MESSAGING_TEMP_DESTINATION_NAME = "(temporary)";

	/**
	 * Get the OpenTelemetry semantic attributes for the given JMS transaction.
	 *
	 * @param txn        the JMS transaction
	 * @param resultSpan the result span for the transaction
	 * @return the OpenTelemetry semantic attributes
	 */
	public static Attributes getJmsAttributes(BaseTransaction txn, Span resultSpan) {

		AttributesBuilder attrsBuilder = Attributes.builder();

		// Extract values
		final String destinationName = AttributesUtils.getTxnPropString(txn, "destinationName");

		// Set general attributes
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_SYSTEM, "jms");
		attrsBuilder.put(AttributeConstants.MESSAGING_DESTINATION_KIND, AttributesUtils.getTxnPropString(txn, "destinationKind"));

		// Handle temporary destinations
		final Object tempDestProp = txn.getPropertyUnsafe("isTemporaryDestination");
		// A missing property counts as not temporary. A present value is unboxed as a Boolean.
		boolean isTemporaryDestination = tempDestProp != null && (boolean) tempDestProp;
		if (isTemporaryDestination) {
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_TEMPORARY, true);
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, MESSAGING_TEMP_DESTINATION_NAME);
		} else {
			attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME, destinationName);
		}

		// Message metadata
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_MESSAGE_CONVERSATION_ID, AttributesUtils.getTxnPropString(txn, "conversationId"));
		attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_MESSAGE_ID, AttributesUtils.getTxnPropString(txn, "messageId"));

		// Operation-specific attributes
		switch (txn.getSubFlavour()) {
			// The sub-flavour decides the span name and the operation pair. Any other sub-flavour
			// leaves the span name as it was and sets neither operation attribute. For example,
			// destination "orders" with ProducerSend gives span name "orders send", operation type
			// "send" and operation "publish".
			case "ProducerSend":
				setSpanName(resultSpan, isTemporaryDestination, destinationName, "send");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "send");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "publish");
				break;

			case "ConsumerReceive":
				setSpanName(resultSpan, isTemporaryDestination, destinationName, "receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "receive");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "receive");
				break;

			case "ListenerReceive":
				setSpanName(resultSpan, isTemporaryDestination, destinationName, "process");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE, "process");
				attrsBuilder.put(MessagingIncubatingAttributes.MESSAGING_OPERATION, "process");
				break;

		}

		// The error type is the throwable's fully qualified class name, such as
		// java.io.IOException.
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}

		return attrsBuilder.build();
	}

	/**
	 * Names the span "<destination> <operation>". When the flag is set it uses the temporary
	 * placeholder instead of the destination, so a temporary destination with "receive" yields
	 * "(temporary) receive".
	 */
	private static void setSpanName(Span resultSpan, boolean isTemporaryDestination, String destinationName, String operation) {
		if (isTemporaryDestination) {
			resultSpan.updateName(MESSAGING_TEMP_DESTINATION_NAME + " " + operation);
		} else {
			resultSpan.updateName(destinationName + " " + operation);
		}
	}
}
