package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Optional;

/**
 * Template merged into the Kafka consumer, so the poll pointcut reads its group, coordinator,
 * metadata, assignment and client id.
 */
@ClassMatcher(value = "org/apache/kafka/clients/consumer/KafkaConsumer", interfaceType = KafkaConsumer.IKafkaConsumer.class, systemKey = "fr.mixin.kafka")
public abstract class KafkaConsumer {

	@MixinMethod
	public String $fr$getGroupId() {
		// Read by field name through reflection, so a client without a groupId field gives null.
		Object groupId = KafkaMixinUtils.getField(this, "groupId");
		// an Optional in recent clients, a String in old ones
		if (groupId instanceof Optional) {
			return (String) ((Optional<?>) groupId).orElse(null);
		}
		return groupId == null ? null : groupId.toString();
	}

	@MixinMethod
	public String $fr$getCoordinatorNode() {
		// Null when there is no coordinator field, when the coordinator call fails, or when no
		// node is known, because call returns null on a null target.
		Object node = KafkaMixinUtils.call(KafkaMixinUtils.getField(this, "coordinator"), "coordinator");
		return node == null ? null : node.toString();
	}

	@MixinMethod
	public Object $fr$getMetadata() {
		// Returned untyped; the metadata mixins read its topics.
		return KafkaMixinUtils.getField(this, "metadata");
	}

	@MixinMethod
	public Object $fr$getAssignment() {
		// The subscriptions' assigned partitions, or null if either reflective step fails.
		return KafkaMixinUtils.call(KafkaMixinUtils.getField(this, "subscriptions"), "assignedPartitions");
	}

	@MixinMethod
	public String $fr$getClientId() {
		// The field is read as Object, so any type prints through toString.
		Object clientId = KafkaMixinUtils.getField(this, "clientId");
		return clientId == null ? null : clientId.toString();
	}

	/**
	 * Interface the merged consumer exposes to the poll pointcut.
	 */
	public interface IKafkaConsumer {
		String $fr$getGroupId();
		String $fr$getCoordinatorNode();
		Object $fr$getMetadata();
		Object $fr$getAssignment();
		String $fr$getClientId();
	}
}
