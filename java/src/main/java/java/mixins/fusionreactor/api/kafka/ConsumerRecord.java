package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Template merged into each Kafka record, so it carries the poll transaction and trace context it
 * came with.
 */
@ClassMatcher(value = "org/apache/kafka/clients/consumer/ConsumerRecord", interfaceType = ConsumerRecord.IConsumerRecord.class, systemKey = "fr.mixin.kafka")
public abstract class ConsumerRecord {

	/**
	 * Added to every record, so each record keeps the transaction that was set on it after the
	 * poll.
	 */
	@FieldMixin
	private ITransaction $fr$parentTransaction;
	/**
	 * Typed Object so that the record needs no tracing library type.
	 */
	@FieldMixin
	private Object $fr$parentTraceContext;

	/**
	 * These are plain field writes, neither volatile nor synchronized. A reader on another thread
	 * sees them only after some other happens-before edge.
	 */
	@MixinMethod
	public void $fr$setParentTransaction(ITransaction transaction) {
		$fr$parentTransaction = transaction;
	}

	@MixinMethod
	public ITransaction $fr$getParentTransaction() {
		return $fr$parentTransaction;
	}

	@MixinMethod
	public void $fr$setParentTraceContext(Object context) {
		$fr$parentTraceContext = context;
	}

	@MixinMethod
	public Object $fr$getParentTraceContext() {
		return $fr$parentTraceContext;
	}

	/**
	 * Interface the merged record exposes to the poll pointcut.
	 */
	public interface IConsumerRecord {
		void $fr$setParentTransaction(ITransaction transaction);
		ITransaction $fr$getParentTransaction();
		void $fr$setParentTraceContext(Object context);
		Object $fr$getParentTraceContext();
	}
}
