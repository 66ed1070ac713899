package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;

/**
 * Template merged into the Kafka client metadata of clients without a consumer metadata class, so
 * the poll pointcut reads the known topics.
 */
@ClassMatcher(value = "org/apache/kafka/clients/Metadata", interfaceType = KafkaMetadata.IKafkaMeta.class, systemKey = "fr.mixin.kafka")
public abstract class KafkaMetadata {

	@MixinMethod
	public Set<String> $fr$getTopics() {
		// Same reflective chain as in KafkaConsumerMetadata, so it gives null on the same
		// failures.
		return (Set<String>) KafkaMixinUtils.call(KafkaMixinUtils.call(this, "fetch"), "topics");
	}

	/**
	 * Interface the merged metadata exposes to the poll pointcut.
	 */
	public interface IKafkaMeta {
		Set<String> $fr$getTopics();
	}
}
