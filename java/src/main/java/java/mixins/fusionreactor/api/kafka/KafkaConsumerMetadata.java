package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;

/**
 * Template merged into the consumer's metadata, so the poll pointcut reads the known topics.
 */
@ClassMatcher(value = "org/apache/kafka/clients/consumer/internals/ConsumerMetadata", interfaceType = KafkaConsumerMetadata.IFRKafkaConsumerMetadata.class, systemKey = "fr.mixin.kafka")
public abstract class KafkaConsumerMetadata {

	/**
	 * Null when fetch or topics is missing, fails or returns null. The unchecked cast assumes
	 * topics() returns a Set of names.
	 */
	@MixinMethod
	public Set<String> $fr$getTopics() {
		// Metadata.fetch() gives the current Cluster, whose topics() lists the topic names
		return (Set<String>) KafkaMixinUtils.call(KafkaMixinUtils.call(this, "fetch"), "topics");
	}

	/**
	 * Interface the merged metadata exposes to the poll pointcut.
	 */
	public interface IFRKafkaConsumerMetadata {
		Set<String> $fr$getTopics();
	}
}
