package java.mixins.fusionreactor.api.jms;

/**
 * A received JMS message as the consumer pointcut reads it, without JMS types.
 */
public interface IFRJmsMessage {

	/**
	 * @return "queue" or "topic", or null when the destination is neither
	 */
	String getDestinationKind();

	String getDestinationName();

	/**
	 * Whether the destination is a temporary queue or topic.
	 */
	boolean isTemporaryDestination();

	/**
	 * @return the message's correlation id
	 */
	String getConversationId();

	/**
	 * The message's own id, which is distinct from the correlation id given by getConversationId.
	 */
	String getMessageId();

	/**
	 * @return the message's string property of that name (where a sender puts trace context), or null
	 */
	String getStringProperty(String name);
}
