/*
 * Instruments the Kafka consumer's public poll methods that take a long or a Duration, and records
 * each poll that returns records as a closed synthetic tracing transaction. Matching the consumer
 * class also starts the Kafka plugin; instrumentation itself needs both the general and the Kafka
 * mixin switches on. The advice captures start times. end then reads partition counts and consumer
 * details through mixin interfaces, builds a description, optionally starts a span, and stamps the
 * transaction and trace context onto every returned record before closing the transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.KafkaPluginStarter;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.ConsumerRecords;
import java.mixins.fusionreactor.api.kafka.KafkaConsumer;
import java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class KafkaBundleActivator extends AbstractPointCut {

	/**
	 * Read once when the class loads, from fr.mixin.kafka; any value other than "true" (case
	 * ignored) turns Kafka instrumentation off.
	 */
	public static final boolean KAFKA_MIXIN_ENABLED = Boolean
			.parseBoolean(System.getProperty("fr.mixin.kafka", "true"));

	public KafkaBundleActivator() {
	}

	@Override
	public boolean classMatches(final String className, final ClassReader classReader,
			final Class<?> classBeingRedefined, final ClassLoader loader) {

		if ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(className)) {
			// Called each time the consumer class is offered, even when the switches below make
			// this method return false.
			KafkaPluginStarter.start();

			return MixinUtils.MIXIN_ENABLED && KAFKA_MIXIN_ENABLED;
		}
		return false;
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
			final String className, final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {
		// Prefix and suffix together limit the descriptor to a single long or Duration argument
		// returning ConsumerRecords.
		return name.equals("poll") && Modifier.isPublic(access)
				&& (desc.startsWith("(J)") || desc.startsWith("(Ljava/time/Duration;)")) && desc.endsWith("Lorg/apache/kafka/clients/consumer/ConsumerRecords;");
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {
			private Long startTimeEpochMillis;

			private Long startNanos;

			@Override
			public void start(final Object[] args) {
				try {
					// Millis give the reported start and nanos the duration; both stay on this
					// advice instance for finish or error.
					startTimeEpochMillis = System.currentTimeMillis();
					startNanos = System.nanoTime();
				} catch (Throwable t) {
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", t);
				}
			}

			@Override
			public void finish(final Object[] args) {
				KafkaBundleActivator.end(args, startTimeEpochMillis, startNanos, null);
			}

			@Override
			public void error(final Object[] args) {
				KafkaBundleActivator.end(args, startTimeEpochMillis, startNanos, PointCutUtil.getThrowable(args));
			}

		};
	}

	private static void end(final Object[] args, final Long startTimeEpochMillis, final Long startNanos,
			final Throwable t) {
		ITransaction consumerPollTransaction = null;
		try {
			final Object returnedRecords = PointCutUtil.getReturnedValue(args);
			if (!(returnedRecords instanceof ConsumerRecords.IConsumerRecords)) {
				return;
			}

			// The mixin is turned off while the counts are read, and its previous state is
			// restored in finally even if the read throws.
			boolean previousValue = KafkaMixinUtils.setEnabled(false);
			ConsumerRecords.IConsumerRecords recordsMixin = (ConsumerRecords.IConsumerRecords) returnedRecords;
			Map<String, Integer> map;
			try {
				map = recordsMixin.$fr$getRecords();
			} finally {
				KafkaMixinUtils.setEnabled(previousValue);
			}
			// A poll that returned nothing, such as one that timed out, produces no transaction at
			// all.
			if (map.isEmpty()) {
				return;
			}

			ITransactionFactory transactionFactory = Management.getTransactionFactory();
			if (transactionFactory == null) {
				return;
			}

			consumerPollTransaction = transactionFactory.createSyntheticTracingTransaction("Kafka",
					"ConsumerPoll", true, startTimeEpochMillis, System.currentTimeMillis(), startNanos,
					System.nanoTime());
			consumerPollTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");

			Object target = PointCutUtil.getTarget(args);
			if (target instanceof KafkaConsumer.IKafkaConsumer) {
				KafkaConsumer.IKafkaConsumer consumer = (KafkaConsumer.IKafkaConsumer) target;
				// updateFromTarget sets group, node and topics, and replaces the description with
				// the topic list that is reused below.
				updateFromTarget(consumer, (BaseTransaction) consumerPollTransaction.unwrap());

				// need to setup some attributes here
				consumerPollTransaction.setInternalProperty("__txn_pivot", consumer.$fr$getAssignment());
				consumerPollTransaction.setInternalProperty("clientid", consumer.$fr$getClientId());
			}
			// reset description, with records too
			StringBuilder builder = new StringBuilder();
			// For example, {orders-0=3, orders-1=2} with topics [orders] gives "orders-0: 3
			// orders-1: 2 , Topics: [orders]". Without a consumer mixin, the suffix is whatever
			// description the factory set.
			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				String partition = entry.getKey();
				Integer count = entry.getValue();
				builder.append(partition).append(": ").append(count).append(" ");
			}
			builder.append(", Topics: ").append(consumerPollTransaction.getDescription());
			consumerPollTransaction.setDescription(builder.toString());

			Object pollContext = null;
			// A span and its context are created only when receive spans are enabled and a traces
			// API exists; otherwise records get a null context.
			if (KafkaMixinUtils.RECEIVE_SPAN_ENABLED) {
				// setup a span for this transaction
				ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
				if (tracesAPIWrapper != null) {
					tracesAPIWrapper.startSpan(consumerPollTransaction, null, true, null);
					pollContext = tracesAPIWrapper.getCurrentContext();
				}
			}
			// update records with the transaction and context from this poll()
			previousValue = KafkaMixinUtils.setEnabled(false);
			try {
				// Each record is cast to the record mixin; a ClassCastException here is logged by
				// the outer catch, and records after it stay unlinked.
				for (Object record : (Iterable<?>) returnedRecords) {
					ConsumerRecord.IConsumerRecord consumerRecord = (ConsumerRecord.IConsumerRecord) record;
					consumerRecord.$fr$setParentTransaction(consumerPollTransaction);
					consumerRecord.$fr$setParentTraceContext(pollContext);
				}
			} finally {
				KafkaMixinUtils.setEnabled(previousValue);
			}
		} catch (Throwable e) {
			FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", e);
		} finally {
			// Closes the transaction right after the records are stamped with it, with the poll's
			// throwable attached when there was one.
			if (consumerPollTransaction != null) {
				if (t != null) {
					consumerPollTransaction.setTrappedThrowable(t);
				}
				consumerPollTransaction.closeAndRespectSyntheticTimings();
			}
		}
	}

	/**
	 * Copies group id and coordinator node onto the transaction; the node also becomes the data
	 * source. Topics come from whichever of the two metadata mixins the metadata implements. If
	 * neither matches, the description and the second pivot are the string "[Unknown]". Otherwise
	 * the description is like "[a, b]" and the pivot holds the topic set itself.
	 */
	private static void updateFromTarget(final KafkaConsumer.IKafkaConsumer consumer, final BaseTransaction transaction)
			throws BaseTransaction.PathException {
		if (consumer != null) {
			String groupId = consumer.$fr$getGroupId();
			transaction.setProperty("groupdid", groupId);
			String node = consumer.$fr$getCoordinatorNode();
			transaction.setProperty("node", node);

			Object metadata = consumer.$fr$getMetadata();
			Set<String> topics = null;
			String description = "[Unknown]";

			if (metadata instanceof KafkaConsumerMetadata.IFRKafkaConsumerMetadata) {
				topics = ((KafkaConsumerMetadata.IFRKafkaConsumerMetadata) metadata).$fr$getTopics();
			} else if (metadata instanceof KafkaMetadata.IKafkaMeta) {
				topics = ((KafkaMetadata.IKafkaMeta) metadata).$fr$getTopics();
			}
			if (topics != null) {
				description = Arrays.toString(topics.toArray(new String[0]));
			}
			transaction.setDescription(description);

			transaction.setInternalProperty("__txn_data_source", node);
			if (topics == null) {
				transaction.setInternalProperty("__txn_pivot_second", description);
			} else {
				transaction.setInternalProperty("__txn_pivot_second", topics);
			}
			transaction.setInternalProperty("__txn_ds_type", "framework");
		}
	}

}
