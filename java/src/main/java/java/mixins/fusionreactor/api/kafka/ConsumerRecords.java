package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Template merged into the records a poll returns, so the poll pointcut counts them by partition;
 * the Proxy type stands for org.apache.kafka.common.TopicPartition.
 */
@ClassMatcher(value = "org/apache/kafka/clients/consumer/ConsumerRecords", interfaceType = ConsumerRecords.IConsumerRecords.class, systemKey = "fr.mixin.kafka")
public abstract class ConsumerRecords {

	// Placeholders bound to the target's own methods after merging.
	public Set partitions() {
		return null;
	}

	public List records(Proxy$TopicPartition partition) {
		return null;
	}

	/**
	 * The mapping renames Proxy$TopicPartition, so the cast and the records call bind to
	 * TopicPartition.
	 */
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ConsumerRecords$Proxy$TopicPartition", newName = "org/apache/kafka/common/TopicPartition"))
	public Map<String, Integer> $fr$getRecords() {
		// A LinkedHashMap keeps the order of partitions(), e.g. {"orders-0"=3, "orders-1"=1}, with
		// keys from TopicPartition.toString.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Object partition : partitions()) {
			counts.put(partition.toString(), records((Proxy$TopicPartition) partition).size());
		}
		return counts;
	}

	/**
	 * A class, so the cast stays a checked cast to TopicPartition after renaming.
	 */
	public class Proxy$TopicPartition {
	}

	/**
	 * Interface the merged records expose to the poll pointcut.
	 */
	public interface IConsumerRecords {
		Map<String, Integer> $fr$getRecords();
	}
}
